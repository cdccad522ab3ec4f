/**
 * Represents decimal numbers as long values scaled by 100000, giving five fractional digits, and
 * converts, subtracts, multiplies and divides them while keeping that scale.
 */
public final class FixedPoint
{
  private static final long scale = power(10, 5);

  private FixedPoint()
  {
  }

  public static final long fromInt(long _x)
  {
    return _x * FixedPoint.scale;
  }

  public static final long toInt(long _x)
  {
    return _x / FixedPoint.scale;
  }

  public static final long sub(long _x, long _y)
  {
    return _x - _y;
  }

  public static final long mul(long _x, long _y)
  {
    // Dividing the raw product by the scale restores it, e.g. 1.5 times 2.0 is
    // 150000*200000/100000 = 300000, which is 3.0.
    return (_x * _y) / FixedPoint.scale;
  }

  public static final long div(long _x, long _y)
  {
    return (_x * FixedPoint.scale) / _y;
  }

  public static final long power(int _x, int _y)
  {
    int r = 1;

    for (int i = 0; i < _y; i++)
    {
      r *= _x;
    }

    return r;
  }
}
