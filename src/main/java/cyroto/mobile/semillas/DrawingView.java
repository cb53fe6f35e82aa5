package cyroto.mobile.semillas;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * Signature pad used by the firma layout (FuncionesGenerales.getSignature). The finger draws black
 * lines into one Path; clearDrawing empties it and saveDrawing writes it as a PNG file.
 */
public class DrawingView extends View {

    private final Path path = new Path();
    private final Paint paint = new Paint();

    public DrawingView(Context context) {
        super(context);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public DrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        paint.setAntiAlias(true);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // 3 dp, so the line looks the same on every screen density
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Keeps a scrolling parent from taking the stroke.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                path.moveTo(x, y);
                // A tap without movement still leaves a dot.
                path.lineTo(x + 0.1f, y + 0.1f);
                break;
            case MotionEvent.ACTION_MOVE:
                // Points batched since the last event come first, so fast strokes stay smooth.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    path.lineTo(event.getHistoricalX(i), event.getHistoricalY(i));
                }
                path.lineTo(x, y);
                break;
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                break;
            default:
                return false;
        }
        invalidate();
        return true;
    }

    /** Removes every line drawn so far. */
    public void clearDrawing() {
        path.reset();
        invalidate();
    }

    /**
     * Writes the drawing, black on white and the size of the view, to name.png in the app's files
     * directory. Characters other than letters, digits, '.', '_' and '-' in name become '_' (the
     * caller passes a date and time such as "2024-01-31_13:45:00").
     *
     * @return the absolute path of the PNG, or null when it could not be written.
     */
    public String saveDrawing(String name) {
        FileOutputStream out = null;
        try {
            String fileName = name.replaceAll("[^A-Za-z0-9._-]", "_");
            if (!fileName.toLowerCase(Locale.US).endsWith(".png")) {
                fileName += ".png";
            }
            File file = new File(getContext().getFilesDir(), fileName);

            // Fails with an exception while the view has no size yet.
            Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(Color.WHITE);
            canvas.drawPath(path, paint);

            out = new FileOutputStream(file);
            boolean ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            bitmap.recycle();
            return ok ? file.getAbsolutePath() : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
