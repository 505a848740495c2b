// Stand-in for devlight.io.library.ArcProgressStackView (ArcProgressStackView 1.0.x, not served here):
// a View drawing one arc per Model (title, progress 0..100, background and progress colours).
// Only the members the app calls.
package devlight.io.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class ArcProgressStackView extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private List<Model> models = new ArrayList<>();

    /**
     * Reads none of the library view's own attributes from attrs (shadow, rounding, animation and
     * so on), so layout XML settings for them have no effect here.
     */
    public ArcProgressStackView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTextSize(14 * getResources().getDisplayMetrics().density);
    }

    public List<Model> getModels() {
        return models;
    }

    public void setModels(List<Model> models) {
        this.models = models;
        invalidate();
    }

    /** Redraws the models at their current progress (no animation in the stand-in). */
    public void animateProgress() {
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float stroke = Math.max(4f, Math.min(getWidth(), getHeight()) / 20f);
        paint.setStrokeWidth(stroke);
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            float inset = stroke * (2 * i + 1);
            arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
            paint.setColor(model.bgColor);
            canvas.drawArc(arcBounds, -90, 360, false, paint);
            paint.setColor(model.color);
            canvas.drawArc(arcBounds, -90, 360 * Math.max(0, Math.min(100, model.progress)) / 100f, false, paint);
            textPaint.setColor(model.color);
            canvas.drawText(model.title, getWidth() / 2f, getHeight() / 2f + i * textPaint.getTextSize(), textPaint);
        }
    }

    public static class Model {
        private String title;
        private float progress;
        private final int bgColor;
        private final int color;

        public Model(String title, float progress, int bgColor, int color) {
            this.title = title;
            this.progress = progress;
            this.bgColor = bgColor;
            this.color = color;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setProgress(float progress) {
            this.progress = progress;
        }
    }
}
