// Stand-in for BadgeView's QBadgeView (q.rorbin.badgeview), which is not served for this build:
// a red badge drawn over the top right corner of a target view.
package q.rorbin.badgeview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Binding puts the target in a FrameLayout, at the target's place and with its layout params,
 * and this view on top of it, where it draws the badge. Both fill the FrameLayout, which wraps the
 * target when the params wrap it.
 */
public class QBadgeView extends View implements Badge {

    private final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private int number;
    private float offsetX, offsetY;

    public QBadgeView(Context context) {
        super(context);
        density = context.getResources().getDisplayMetrics().density;
        circle.setColor(Color.RED);
        text.setColor(Color.WHITE);
        text.setTextSize(11 * density);
        text.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public Badge setBadgeNumber(int badgeNumber) {
        number = badgeNumber;
        invalidate();
        return this;
    }

    @Override
    public Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue) {
        this.offsetX = isDpValue ? offsetX * density : offsetX;
        this.offsetY = isDpValue ? offsetY * density : offsetY;
        invalidate();
        return this;
    }

    @Override
    public Badge bindTarget(View targetView) {
        if (!(targetView.getParent() instanceof ViewGroup)) {
            throw new IllegalStateException("The badge's target has no parent");
        }
        ViewGroup parent = (ViewGroup) targetView.getParent();
        int index = parent.indexOfChild(targetView);
        ViewGroup.LayoutParams params = targetView.getLayoutParams();
        parent.removeView(targetView);
        FrameLayout container = new FrameLayout(getContext());
        int match = ViewGroup.LayoutParams.MATCH_PARENT;
        container.addView(targetView, new FrameLayout.LayoutParams(match, match));
        container.addView(this, new FrameLayout.LayoutParams(match, match));
        parent.addView(container, index, params);
        return this;
    }

    /** Takes no room of its own: the container sizes it to the target. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        setMeasuredDimension(resolveSize(0, widthMeasureSpec), resolveSize(0, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (number == 0) {
            return;
        }
        String label = number > 99 ? "99+" : String.valueOf(number);
        float radius = number < 0 ? 4 * density : Math.max(8 * density, text.measureText(label) / 2 + 4 * density);
        float cx = getWidth() - offsetX - radius;
        float cy = offsetY + radius;
        canvas.drawCircle(cx, cy, radius, circle);
        if (number > 0) {
            canvas.drawText(label, cx, cy - (text.descent() + text.ascent()) / 2, text);
        }
    }
}
