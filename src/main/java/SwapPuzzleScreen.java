import javax.microedition.lcdui.Graphics;

// inherits from GameBase, which provides common functionality 
// for screen games.
public final class SwapPuzzleScreen extends GameBase
{

    // data members
    private int[][]            offsets;
    private int                delay, angle, countdown;
    private boolean            moving;
    private int[]              picks;
    private Sprite[]           pieces;

    // initialization
    public final void init( GameScreen screen, BitmapFont form, BitmapFont forms, SoundPlayer sound, int width, int height )
    {
        super.init( screen, form, forms, sound, width, height );

        setLimits( 10, 10 );

        setTimeBounds( 950, 2000 );

        picks = new int[ 2 ];
        offsets = new int[ 2 ][ 2 ];

        // Slots 0 to 4 are pieces and slot 5 is the selection marker. The loop stops before slot
        // 6, which stays empty. Level entry 0 must not exceed CUP_COUNT.
        pieces = new Sprite[ 7 ];

        for ( int i = 0; i < pieces.length - 1; i++ )
        {
            Sprite sprite = screen.createSprite( 17, 0 );

            pieces[ i ] = sprite;
        }

        pieces[ 5 ].playSequence( 2, true );

        setState( STATE_NEW_ROUND );
    }

    // methods 
    // overridable interface implementations
    public final boolean update()
    {
        // handle the current state
        switch ( state )
        {
        case STATE_NEW_ROUND:
            // start the countdown before the pieces are swapped
            setState( STATE_SHOWING );
            break;

        // Result states last 22 updates, because setState zeroes timer and the check first passes
        // at 21.
        case STATE_RIGHT:
        case STATE_WRONG:
            // handle transitional states
            if ( 20 < timer++ )
            {
                // finalize the level based on the current state and resets display
                step( STATE_RIGHT == state );

                if ( isFinished() )
                // handle the ending of the game
                    setState( STATE_FINISHED );
                else
                // play the next level
                    setState( STATE_NEW_ROUND );
            }

            break;

        case STATE_FINISHED:
        // free game resources and return false to exit the game
            return false;

        case STATE_SWAPPING:
            updateSwap();

            break;

        case STATE_CHOOSING:
            handleInput();

            break;

        case STATE_SHOWING:
            // The countdown starts at 30 and fires on the 32nd update. Pieces animate here only in
            // its last frames, so the ball-showing sequence plays just before swapping starts.
            if ( countdown-- < 0 )
            // start swapping the pieces
                setState( STATE_SWAPPING );

            // animate the pieces near the end of the countdown
            if ( countdown < 10 )
            {
                for ( int i = 0; i < LevelData.cupLevels[ level ][ 0 ]; i++ )
                    pieces[ i ].update();
            }

            break;
        }

        return true;
    }

    public final void paint( Graphics g )
    {
        switch ( state )
        {
        case STATE_CHOOSING:
        case STATE_SWAPPING:
        case STATE_SHOWING:
        case STATE_NEW_ROUND:
        case 1:
            // paint all elements of the level for these states
            drawPieces( g );
            break;

        case STATE_RIGHT:
        case STATE_WRONG:
            // paint all elements 
            drawPieces( g );

            // paint all display character depending on state
            if ( STATE_WRONG == state )
            {
                faces[ FEEDBACK_MAIN ].update();
                faces[ FEEDBACK_MAIN ].draw( g, width >> 1, ( height >> 1 ) + 30 );
            }
            else
            {
                faces[ FEEDBACK_MAIN ].update();
                faces[ FEEDBACK_MAIN ].draw( g, width >> 1, ( height >> 1 ) + 30 );
            }

            break;
        }
    }

    public final void setState( int state )
    {
        switch ( state )
        {
        case STATE_NEW_ROUND:
            clearKeys();

            resetTimer();

            loadLevel( level );

            break;

        case STATE_WRONG:
            host.vibrate();

            // reset timer
            timer = 0;

            faces[ FEEDBACK_MAIN ].playSequence
            ( 
                SMILE_SHOCKED,
                false
            );

            // All pieces are reset before the ball's slot is set, so the reveal overrides the
            // reset for that slot.
            for ( int i = 0; i < CUP_COUNT; i++ )
            {
                // reset the targets display
                pieces[ i ].playSequence
                ( 
                    CUP_ANSWERED,
                    false
                );
            }

            pieces[ lastIndex ].playSequence
            ( 
                CUP_WITH_BALL,
                false
            );

            break;

        case STATE_RIGHT:
            // reset timer
            timer = 0;

            faces[ FEEDBACK_MAIN ].playSequence
            ( 
                SMILE_HAPPY,
                false
            );

            for ( int i = 0; i < CUP_COUNT; i++ )
            {
                // reset the targets display
                pieces[ i ].playSequence
                ( 
                    CUP_ANSWERED,
                    false
                );
            }

            pieces[ lastIndex ].playSequence
            ( 
                CUP_WITH_BALL,
                false
            );

            break;

        case STATE_FINISHED:
            // unload nodes when setState is finishing
            stampEnd();

            break;
        }

        // set current state
        this.state = state;
    }

    private void loadLevel( int level )
    {
        delay = LevelData.cupLevels[ level ][ 2 ];
        moving = false;

        // pick a random starting slot within the level
        lastIndex = randomBelow( LevelData.cupLevels[ level ][ 0 ] );

        countdown = 30;

        // The marker starts at the middle slot: 5 pieces give slot 2, and 4 pieces also give slot
        // 2.
        answer = LevelData.cupLevels[ level ][ 0 ] >> 1;

        // reset the initial state of the sprites
        for ( int i = 0; i < CUP_COUNT; i++ )
        {
            // reset the targets display
            pieces[ i ].playSequence
            ( 
                CUP,
                false
            );
        }

        pieces[ lastIndex ].playSequence
        ( 
            CUP_SHOWING_BALL,
            false
        );
    }

    private void drawPieces( Graphics g )
    {
        // Slots are spaced at multiples of width/(count+1) and shifted 7 pixels left; the marker
        // uses the same formula.
        int w = width / ( LevelData.cupLevels[ level ][ 0 ] + 1 );

        for ( int i = 0; i < LevelData.cupLevels[ level ][ 0 ]; i++ )
        {
            int x = ( w * ( i + 1 ) ) - 7;
            int y = height >> 1;

            // move the two swapping pieces along their arc
            if ( moving && ( picks[ 0 ] == i ) )
            {
                // The fixed half distance moves piece 0 to the pair's midpoint, and the offsets
                // swing it around that point. picks[0] is always the lower slot, so this term is
                // non-negative.
                x += offsets[ 0 ][ 0 ] + ( ( ( w * picks[ 1 ] ) - ( w * picks[ 0 ] ) ) >> 1 );
                y += offsets[ 0 ][ 1 ];
            }

            else if ( moving && ( picks[ 1 ] == i ) )
            {
                x += offsets[ 1 ][ 0 ] + ( ( ( w * picks[ 0 ] ) - ( w * picks[ 1 ] ) ) / 2 );
                y += offsets[ 1 ][ 1 ];
            }

            // during the countdown the pieces are animated by update()
            if ( STATE_SHOWING != state )
                pieces[ i ].update();

            pieces[ i ].draw( g, x, y );
        }

        // draw the selection marker over the chosen slot
        if ( STATE_CHOOSING == state )
        {
            int x = ( w * ( answer + 1 ) ) - 7;
            int y = height >> 1;

            pieces[ 5 ].update();
            pieces[ 5 ].draw( g, x, y );
        }

        // draw countdown timer
        drawTimer( g );
    }

    private void updateSwap()
    {
        // delay is tested first, so it is decremented on every update, moving or not. It therefore
        // counts frames, and choosing begins at the first idle moment after it runs out.
        if ( ( delay-- <= 0 ) && ( false == moving ) )
        {
            setState( STATE_CHOOSING );
        }

        // Each update adds 20 plus ten times level entry 1 to angle, and the table is read at that
        // angle before the 180 check. The table must therefore cover the overshoot: with a step of
        // 40 the last read is at 200.
        if ( moving )
        {
            // swap speeds
            angle += 20 + ( LevelData.cupLevels[ level ][ 1 ] * 10 );

            // dx is half the distance between the two slots, the radius of the turn. With width
            // 240 and 4 pieces, w is 48, and slots 0 and 2 give dx 48.
            int w = width / ( LevelData.cupLevels[ level ][ 0 ] + 1 );
            int dx = Math.abs( ( w * picks[ 0 ] ) - ( w * picks[ 1 ] ) ) >> 1;

            // rotate the two pieces around their midpoint
            offsets[ 0 ][ 0 ] = -AngleTable.cos[ angle ] * dx / 1000;
            // Table values are divided by 1000, so they act as fixed-point factors of dx. The two
            // pieces get opposite offsets and stay on opposite sides of the midpoint.
            offsets[ 0 ][ 1 ] = -AngleTable.sin[ angle ] * dx / 1000;
            offsets[ 1 ][ 0 ] = AngleTable.cos[ angle ] * dx / 1000;
            offsets[ 1 ][ 1 ] = AngleTable.sin[ angle ] * dx / 1000;

            // The half turn ends once angle reaches 180. The ball then follows whichever of the
            // two pieces held it.
            if ( 180 <= angle )
            {
                moving = false;

                if ( picks[ 1 ] == lastIndex )
                    lastIndex = picks[ 0 ];

                else if ( picks[ 0 ] == lastIndex )
                    lastIndex = picks[ 1 ];
            }
        }
        else
        {
            picks[ 0 ] = randomBelow( LevelData.cupLevels[ level ][ 0 ] );
            picks[ 1 ] = randomBelow( LevelData.cupLevels[ level ][ 0 ] );

            // Equal picks are split: slot 0 pairs with a random slot from 1 up, and any other slot
            // pairs with 0. A level therefore needs at least two pieces.
            if ( picks[ 0 ] == picks[ 1 ] )
            {
                if ( 0 == picks[ 0 ] )
                    picks[ 1 ] = randomBetween( 1, LevelData.cupLevels[ level ][ 0 ] - 1 );

                else
                    picks[ 1 ] = 0;
            }

            // Ordering keeps picks[0] below picks[1], which drawPieces relies on for the sign of
            // its midpoint shift.
            if ( picks[ 1 ] < picks[ 0 ] )
            {
                int temp = picks[ 0 ];
                picks[ 0 ] = picks[ 1 ];
                picks[ 1 ] = temp;
            }

            angle = 0;
            int w = width / ( LevelData.cupLevels[ level ][ 0 ] + 1 );
            int dx = Math.abs( ( w * picks[ 0 ] ) - ( w * picks[ 1 ] ) ) >> 1;

            // ellipse movement vector
            offsets[ 0 ][ 0 ] = -AngleTable.cos[ angle ] * dx / 1000;
            offsets[ 0 ][ 1 ] = -AngleTable.sin[ angle ] * dx / 1000;
            offsets[ 1 ][ 0 ] = AngleTable.cos[ angle ] * dx / 1000;
            offsets[ 1 ][ 1 ] = AngleTable.sin[ angle ] * dx / 1000;
            moving = true;
        }
    }

    private void handleInput()
    {
        if ( consumeKeys( 16392 ) )
        {
            // cycle through the board
            answer++;
            // Moving past either end wraps to the other end of the row.
            if ( LevelData.cupLevels[ level ][ 0 ] <= answer )
                answer = 0;
        }

        else if ( consumeKeys( 4098 ) )
        {
            // cycle through the board
            answer--;
            if ( answer < 0 )
                answer = LevelData.cupLevels[ level ][ 0 ] - 1;
        }

        // confirm the selection
        else if ( consumeKeys( 8224 ) )
        {
            if ( isAnswerCorrect() )
            // send correct animation
                setState( STATE_RIGHT );

            else
            // send wrong animation
                setState( STATE_WRONG );
        }
    }

    private boolean isAnswerCorrect()
    {
        // correct if the player picked the slot the piece ended up in
        return lastIndex == answer;
    }

    public final void release()
    {
        offsets = null;
        pieces = null;

        // flush manager caches
        Sprite.releaseCacheIndex
        (
            17
        );

        Sprite.flushCache();

        super.release();
    }

    // constants
    private static final int STATE_NEW_ROUND  = 0;
    private static final int STATE_RIGHT      = 3;
    private static final int STATE_WRONG      = 4;
    private static final int STATE_FINISHED   = 5;
    private static final int STATE_SWAPPING   = 6;
    private static final int STATE_CHOOSING   = 7;
    private static final int STATE_SHOWING    = 8;
    private static final int FEEDBACK_MAIN    = 0;
    private static final int SMILE_HAPPY      = 0;
    private static final int SMILE_SHOCKED    = 3;
    private static final int CUP_COUNT        = 5;
    private static final int CUP              = 0;
    private static final int CUP_SHOWING_BALL = 4;
    private static final int CUP_ANSWERED     = 1;
    private static final int CUP_WITH_BALL    = 5;
}
