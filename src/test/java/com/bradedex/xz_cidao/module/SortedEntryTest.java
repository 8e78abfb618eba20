package com.bradedex.xz_cidao.module;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * A talk-room message is known by its message id (sortOrder): a ban that arrives over the socket
 * removes the listed message, and a message liked once is found again in the liked list.
 */
@RunWith(RobolectricTestRunner.class)
public class SortedEntryTest {

    @Test
    public void aMessageIsTheSameMessageWhenItsIdIsTheSame() {
        SortedEntry first = new SortedEntry("Aki", 0, 7, 11, 21, "10:00", 4);
        SortedEntry second = new SortedEntry("Ken", 1, 8, 12, 22, "10:01", 5);
        ArrayList<SortedEntry> messages = new ArrayList<>(Arrays.asList(first, second));

        SortedEntry banned = new SortedEntry("", 0, 7, 0, 0, "", 0);
        assertTrue(messages.contains(banned));
        messages.remove(banned);

        assertEquals(Arrays.asList(second), messages);
    }
}
