/*
 * Orders Size objects by pixel area, so a sort with it puts the smallest area first.
 */
package app.camera;

import android.util.Size;

import java.util.Comparator;

public final class ResolutionComparator implements Comparator {

        @Override
        public final int compare(Object lhsArg, Object rhsArg) {

            Size lhsSize = (Size)lhsArg;
            Size rhsSize = (Size)rhsArg;

            // Widening to long before multiplying keeps large areas from overflowing int. Sizes
            // with equal areas compare as equal, whatever their shape.
            long lhsArea = (long)lhsSize.getWidth() * (long)lhsSize.getHeight();
            long rhsArea = (long)rhsSize.getWidth() * (long)rhsSize.getHeight();

            // Compare areas
            return Long.signum(lhsArea - rhsArea);
        }
}
