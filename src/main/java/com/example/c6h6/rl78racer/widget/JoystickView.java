/*
 * Draws a square joystick, a ring with a movable knob, and turns touches into an angle, a power
 * percentage and one of eight direction codes. Touches are handled only while isTouchLock is true;
 * each one clamps the knob to the ring and notifies the listener, and on release the knob snaps
 * back to the centre. While a finger is down, a background thread posts repeated change callbacks
 * to the UI thread every loopInterval milliseconds, reading the same xPosition and yPosition the
 * touch handler writes. centerX and centerY are set in onDraw, so angle and power mean something
 * only after the first draw.
 */
package com.example.c6h6.rl78racer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * The JoystickView class represents a basic joystick...
 */

public class JoystickView extends View implements Runnable {

    protected Paint mainCircle;


    protected Paint secondaryCircle;
    protected Paint border;
    protected Paint horizontalLine;
    protected Paint verticalLine;
    protected Paint button;
    protected Paint buttonS;
    protected Paint borderRadius;
    protected final double RAD = 57.2957795;
    protected boolean isTouchLock;
    protected int buttonRadius;
    protected int joystickRadius;
    public static final int STOP = 0;
    public static final int RIGHT = 1;
    public static final int FRONT_RIGHT = 2;
    public static final int FRONT = 3;
    public static final int LEFT_FRONT = 4;
    public static final int LEFT = 5;
    public static final int BOTTOM_LEFT = 6;
    public static final int BOTTOM = 7;
    public static final int RIGHT_BOTTOM = 8;
    public static final long DEFAULT_LOOP_INTERVAL = 100; // 100 ms
    public static final int TURN_LEFT = 9;
    public static final int TURN_RIGHT = 10;


    public OnJoystickMoveListener onJoystickMoveListener; // 이벤트 리스너
    /**
     * A Thread can run only once, so threadStart replaces this one with a new Thread after it has
     * finished.
     */
    public Thread thread = new Thread(this);
    protected long loopInterval = DEFAULT_LOOP_INTERVAL;
    View v;


    /**
     * Knob position in view pixels; (0, 0) marks it as not yet placed, and onDraw then centres it.
     */
    protected int xPosition = 0;
    protected int yPosition = 0;

    protected double centerX = 0;
    protected double centerY = 0;

    protected int lastAngle = 0;
    protected int lastPower = 0;

    public JoystickView(Context context) {

        super(context);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initJoystickView();
    }

    public JoystickView(Context context, AttributeSet attrs, int defaultStyle) {
        super(context, attrs, defaultStyle);



        initJoystickView();
    }

    protected void initJoystickView() {
        // findViewById on a view matches its own id first, so v is normally this view, or null if
        // it has no id; v is what listener callbacks receive.
        v = findViewById(getId());
        border = new Paint(Paint.ANTI_ALIAS_FLAG);
        border.setColor(Color.WHITE);
        border.setAlpha(60);
        border.setStyle(Paint.Style.STROKE);
        border.setStrokeWidth(10);
        mainCircle = new Paint(Paint.ANTI_ALIAS_FLAG);
        mainCircle.setColor(Color.WHITE);
        mainCircle.setAlpha(0);
        mainCircle.setStyle(Paint.Style.FILL_AND_STROKE);

        borderRadius = new Paint(Paint.ANTI_ALIAS_FLAG);
        borderRadius.setColor(Color.LTGRAY);
        borderRadius.setStyle(Paint.Style.FILL);

        secondaryCircle = new Paint(Paint.ANTI_ALIAS_FLAG);

        secondaryCircle.setColor(Color.LTGRAY);

        verticalLine = new Paint();
        verticalLine.setStrokeWidth(5);
        verticalLine.setColor(Color.RED);
        horizontalLine = new Paint();
        horizontalLine.setStrokeWidth(2);
        horizontalLine.setColor(Color.BLACK);

        button = new Paint(Paint.ANTI_ALIAS_FLAG);
        button.setColor(Color.WHITE);
        button.setAlpha(90);
        button.setStyle(Paint.Style.FILL);
        button.setStrokeWidth(2);

        buttonS = new Paint(Paint.ANTI_ALIAS_FLAG);

        buttonS.setStrokeWidth(2);
        buttonS.setColor(Color.BLACK);
        buttonS.setStyle(Paint.Style.STROKE);


    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        //Here we make sure that we have a perfect circle
        int measuredWidth = measure(widthMeasureSpec);
        int measuredHeight = measure(heightMeasureSpec);
        // Forces a square. Example: d = 400 gives buttonRadius 50 and joystickRadius 150; d / 2 is
        // integer division, so 401 gives the same.
        int d = Math.min(measuredWidth, measuredHeight);
        setMeasuredDimension(d, d);
        // getWidth and getHeight still hold the previous layout's size here, 0 on the first pass,
        // which onDraw then treats as unplaced.
        xPosition = getWidth() / 2;
        yPosition = getHeight() / 2;
        buttonRadius = (int) (d / 2 * 0.25);
        joystickRadius = (int) (d / 2 * 0.75);

    }

    private int measure(int measureSpec) {
        int result = 0;
        // Decode the measurement specifications
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        if (specMode == MeasureSpec.UNSPECIFIED) {
            // With no size constraint the view asks for 200 px; AT_MOST and EXACTLY both take the
            // offered size.
            result = 200;
        } else {
            // 원하는 디스플레이 크기를 리턴
            result = specSize;
        }
        return result;
    }




    @Override
    protected void onDraw(Canvas canvas) {
        centerX = (double) getWidth() / 2;
        centerY = (double) getHeight() / 2;
        if(xPosition == 0 && yPosition == 0){
            xPosition = getWidth() / 2;
            yPosition = getHeight() / 2;
        }



        canvas.drawCircle((int) centerX, (int) centerY, joystickRadius, border);   //background border
        canvas.drawCircle(xPosition, yPosition, buttonRadius, button);

    }



    /**
     * Builds 360 ring points, one per degree, using getXForAngle's angle convention; points in the
     * two side bands are reflected about the vertical line through the point at standardAngle (or
     * 360 - standardAngle on the other side). drawLines joins points in pairs, 0-1, 2-3 and so on,
     * giving 180 short segments.
     */
    protected void drawRadius(int standardAngle,Canvas c, Paint p){
        float[] fArray = new float[720];
        float standardL = getXForAngle(360-standardAngle);
        float standardR = getXForAngle(standardAngle);


        for(int i =0; i<fArray.length; i+=2){
            int angle = (i+1)/2;
            int x = (int) (centerX + getXForAngle(angle));
            int y = (int) (centerY + getYForAngle(angle));

            if((angle < 360-standardAngle && angle > standardAngle+180)
                    || (angle > standardAngle && angle < 180-standardAngle)){
                if(angle > 180){
                    x = (int) (centerX+standardL-(getXForAngle(angle) - standardL));
                }else if(angle < 180){
                    x = (int) (centerX+standardR+(-getXForAngle(angle) + standardR));
                }
            }


            fArray[i]=x;
            fArray[i+1]=y;

        }
        c.drawLines(fArray, p);
    }

    /**
     * Moves the knob from code, redraws and starts the repeat thread if it is not running.
     */
    public void onDraw(int x, int y){
        xPosition = x;
        yPosition = y;
        invalidate();

        threadStart();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (isTouchLock) {
            xPosition = (int) event.getX();
            yPosition = (int) event.getY();
            // Touches outside the ring are scaled back onto it. Example: centre (200, 200), radius
            // 150, touch at (400, 200) gives abs 200 and x = 350.
            double abs = Math.sqrt((xPosition - centerX) * (xPosition - centerX)
                    + (yPosition - centerY) * (yPosition - centerY));
            if (abs > joystickRadius) {
                xPosition = (int) ((xPosition - centerX) * joystickRadius / abs + centerX);
                yPosition = (int) ((yPosition - centerY) * joystickRadius / abs + centerY);
            }

            if (onJoystickMoveListener != null) {
                onJoystickMoveListener.onValueChanged(v, getAngle(), getPower(), getDirection());
                onJoystickMoveListener.onPointValueChanged(v, getxPosition(),getyPosition(),getPower());
            }


            // The change callbacks above still report the raw position; the knob is then centred,
            // and onValueUp reports power 0, angle -45 and direction 2 because of getAngle's zero
            // substitution.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                xPosition = (int) centerX;
                yPosition = (int) centerY;
                thread.interrupt();

                if (onJoystickMoveListener != null) {
                    onJoystickMoveListener.onValueUp(v, getAngle(), getPower(), getDirection());
                    onJoystickMoveListener.onPointUp(v, getxPosition(),getyPosition(),getPower());
                }
            }

            if (onJoystickMoveListener != null) {
                // The repeat thread starts only when a listener exists, since run calls it without
                // a null check.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    // 쓰레드가 중지상태라면 다시 시작한다.
                    if (!thread.isAlive()) {
                        threadStart();
                    }
                    onJoystickMoveListener.onValueDown(v, getAngle(), getPower(), getDirection());
                    onJoystickMoveListener.onPointDown(v,getxPosition(),getyPosition(),getPower());
                }
            }
            invalidate();
        }
        // Consumes every event, even when isTouchLock is false.
        return true;
    }

    /**
     * Angle 0 points up and angles grow counter-clockwise on screen: at 90 the x offset is -radius
     * (left), and at 180 the y offset is +radius (down).
     */
    public float getXForAngle(int angle){
        float rad = (float) (Math.PI * angle / 180.0);
        return (float) -(getJoystickRadius() * Math.sin(rad));

    }

    public float getYForAngle(int angle){
        float rad = (float) (Math.PI * angle / 180.0);
        return (float) -(getJoystickRadius() * Math.cos(rad));

    }

    public boolean isTouchLock() {
        return isTouchLock;
    }

    public void setTouchLock(boolean touchLock) {
        isTouchLock = touchLock;
    }



    /**
     * b flips the screen y axis so up is positive; the result is degrees from straight up,
     * negative to the right and positive to the left. Example: knob due right gives atan2(150, 1)
     * ≈ 89.6° and returns -89. A zero component becomes 1, so the exact centre returns -45.
     */
    public int getAngle() {
        int a = (int)(xPosition - centerX);
        int b = (int)((yPosition - centerY))*-1;
        if(a==0) a = 1;
        if(b==0) b = 1;


        return -(int) (Math.atan2(a,b)*180/Math.PI);

    }

    public int getPower() {

        // Percentage of joystickRadius; because onTouchEvent clamps the knob, touch input stays
        // within 0 to 100.
        return (int) (100 * Math.sqrt((xPosition - centerX)
                * (xPosition - centerX) + (yPosition - centerY)
                * (yPosition - centerY)) / joystickRadius);
    }

    public int getDirection() {
        int a = 0, direction = 0;

        // Converts getAngle's value g into a counter-clockwise angle a from the right: a = g + 90
        // for g ≥ -90, otherwise 450 + g, so right is 0, up 90, left 180 and down 270.
        if (-getAngle() <= 0) {
            a = -getAngle() * -1 + 90;
        } else if (-getAngle() > 0) {
            if (-getAngle() <= 90) {
                a = getAngle() + 90;
            } else {
                a = 360 - (-getAngle() - 90);
            }
        }

        // Adding 22 centres each 45° sector on its axis: a = 90 gives 112 / 45 + 1 = 3 (FRONT),
        // and a of 338 or more gives 9, wrapped to 1 (RIGHT). STOP, TURN_LEFT and TURN_RIGHT are
        // never returned.
        direction = ((a + 22) / 45) + 1;
        if (direction > 8) {
            direction = 1;
        }
        return direction;
    }

    public void setOnJoystickMoveListener(OnJoystickMoveListener listener,
                                          long repeatInterval) {
        this.onJoystickMoveListener = listener;
        // repeatInterval becomes the sleep between repeated callbacks in run.
        this.loopInterval = repeatInterval;

    }

    //이벤트 리스너 interface
    public interface OnJoystickMoveListener {
        /**
         * Value callbacks get angle in degrees, power 0 to 100 and direction 1 to 8; point
         * callbacks get the knob's pixel coordinates.
         */
        public void onValueChanged(View v, int angle,
                                   int power, int direction);

        public void onPointValueChanged(View v, int x, int y, int power);

        public void onValueDown(View v, int angle, int power, int direction);

        public void onValueUp(View v, int angle, int power, int direction);

        public void onPointDown(View v, int x, int y, int power);

        public void onPointUp(View v, int x, int y, int power);

        public void onTurn(int t);
    }

    @Override
    public void run() {
        // Each cycle posts the callbacks to the UI thread, which reads the knob position when they
        // run; an interrupt ends the loop at its check or breaks the sleep, and a callback already
        // posted still runs afterwards.
        while (!Thread.interrupted()) {
            post(new Runnable() {
                public void run() {
                    onJoystickMoveListener.onValueChanged(v, getAngle(),getPower(), getDirection());
                    onJoystickMoveListener.onPointValueChanged(v, xPosition, yPosition, getPower());
                }
            });
            try {
                Thread.sleep(loopInterval);
            } catch (InterruptedException e) {
                e.printStackTrace();
                break;
            }
        }
    }

    public void threadStart() {

        // A live thread is left alone, so repeated calls do not start a second repeat loop.
        if ((thread == null) || !thread.isAlive()) {
            thread = new Thread(this);
            thread.start();
        }
    }


    public int getJoystickRadius() {
        return joystickRadius;
    }

    public double getCenterX() {
        return centerX;
    }

    public void setCenterX(double centerX) {
        this.centerX = centerX;
    }

    public double getCenterY() {
        return centerY;
    }

    public void setCenterY(double centerY) {
        this.centerY = centerY;
    }

    public int getxPosition() {
        return xPosition;
    }

    public void setxPosition(int xPosition) {
        this.xPosition = xPosition;
    }

    public int getyPosition() {
        return yPosition;
    }

    public void setyPosition(int yPosition) {
        this.yPosition = yPosition;
    }

    public void initCursorPosition() {
        // Before the first onDraw the centre is (0, 0), which puts the knob at the unplaced
        // position that onDraw re-centres.
        setxPosition((int) getCenterX());
        setyPosition((int) getCenterY());
        invalidate();
    }
}
