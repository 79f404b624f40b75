/*
 * Checks that SequenceScope.yieldAll over a collection hands its items to the iterator form and
 * returns f0.INSTANCE unless that form returns the suspension marker, which it passes back.
 */
package h5;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import n4.f0;
import s4.d_2;
import t4.b_2;

public class SequenceScopeTest {

    @Test
    public void yieldAllHandsOverTheItemsAndPassesOnlyASuspensionBack() {
        List<Object> yielded = new ArrayList<>();
        Object[] answer = {null};
        // Records each item and returns whatever answer[0] holds, so the test decides whether a
        // call looks suspended.
        SequenceScope scope = new SequenceScope() {
            @Override
            public Object yield(Object value, d_2 continuation) {
                yielded.add(value);
                return answer[0];
            }

            @Override
            public Object yieldAll(Iterator<Object> iterator, d_2 continuation) {
                iterator.forEachRemaining(yielded::add);
                return answer[0];
            }
        };

        assertSame(f0.INSTANCE, scope.yieldAll(Arrays.<Object>asList("a", "b"), null));
        // A sequence taken from the empty one adds no items and still gives f0.INSTANCE.
        assertSame(f0.INSTANCE, scope.yieldAll(EmptySeq.INSTANCE.take(3), null));
        answer[0] = b_2.getCOROUTINE_SUSPENDED();
        assertSame(answer[0], scope.yieldAll(Arrays.<Object>asList("c"), null));
        // An empty collection never reaches the iterator form, so it cannot suspend.
        assertSame(f0.INSTANCE, scope.yieldAll(Collections.emptyList(), null));

        // The items arrive in order, including "c" from the call that suspended.
        assertEquals(Arrays.asList("a", "b", "c"), yielded);
    }
}
