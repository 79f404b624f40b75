/*
 * Contract for narrowing a list of Size values, guided by one int.
 */
package aspect;

import android.util.Size;

import java.util.List;

public interface SizeFilter {
    List<Size> filter(List<Size> list, int value);
}
