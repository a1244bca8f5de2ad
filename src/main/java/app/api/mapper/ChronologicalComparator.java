/*
 * Orders Comment and Gift objects by time, so earlier items sort first. Each argument's date
 * string comes from getCreatedAt for a Comment or from getDate for a Gift. Both strings are parsed
 * by MemeUtils.parseIsoDate into epoch milliseconds and compared as Dates.
 */
package app.api.mapper;

import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.Gift;

import java.util.Comparator;
import java.util.Date;

public final class ChronologicalComparator implements Comparator<Object> {
    @Override // java.util.Comparator
    public int compare(Object first, Object second) {
        Comment firstComment = first instanceof Comment ? (Comment) first : null;
        Gift firstGift = first instanceof Gift ? (Gift) first : null;
        Comment secondComment = second instanceof Comment ? (Comment) second : null;
        Gift secondGift = second instanceof Gift ? (Gift) second : null;
        // An object of any other type gets a null date, and that null is passed straight to
        // parseIsoDate.
        String firstDate = firstComment != null ? firstComment.getCreatedAt() : firstGift != null ? firstGift.getDate() : null;
        String secondDate = null;
        if (secondComment != null) {
            secondDate = secondComment.getCreatedAt();
        } else if (secondGift != null) {
            secondDate = secondGift.getDate();
        }
        long firstTime = MemeUtils.parseIsoDate(firstDate);
        long secondTime = MemeUtils.parseIsoDate(secondDate);
        // Comparing the two Dates gives the same sign as comparing the two millisecond values
        // directly.
        return new Date(firstTime).compareTo(new Date(secondTime));
    }
}
