// Stand-in for BadgeView's Badge (q.rorbin.badgeview), which is not served for this build.
package q.rorbin.badgeview;

import android.view.View;

/**
 * A badge on a view: a number above 0 shows the number, below 0 a dot, 0 nothing.
 */
public interface Badge {
    Badge setBadgeNumber(int badgeNumber);

    /**
     * Moves the badge in from the target's top right corner, in dp when isDpValue.
     */
    Badge setGravityOffset(float offsetX, float offsetY, boolean isDpValue);

    Badge bindTarget(View targetView);
}
