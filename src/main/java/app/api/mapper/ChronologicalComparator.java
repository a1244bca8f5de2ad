package app.api.mapper;

import com.solvonex.memasik.api.response.Comment;
import com.solvonex.memasik.api.response.Gift;

import java.util.Comparator;
import java.util.Date;

/**
 * Sorts Comments (createdAt) and Gifts (date) together, oldest first. Any other type passes a null
 * date to the parser.
 */
public final class ChronologicalComparator implements Comparator<Object> {
    @Override // java.util.Comparator
    public int compare(Object obj, Object obj2) {
        Comment comment2 = obj instanceof Comment ? (Comment) obj : null;
        Gift gift = obj instanceof Gift ? (Gift) obj : null;
        Comment comment3 = obj2 instanceof Comment ? (Comment) obj2 : null;
        Gift gift2 = obj2 instanceof Gift ? (Gift) obj2 : null;
        String date = comment2 != null ? comment2.getCreatedAt() : gift != null ? gift.getDate() : null;
        String date2 = null;
        if (comment3 != null) {
            date2 = comment3.getCreatedAt();
        } else if (gift2 != null) {
            date2 = gift2.getDate();
        }
        long time = MemeUtils.parseIsoDate(date);
        long time2 = MemeUtils.parseIsoDate(date2);
        // Comparing as Dates orders by millisecond value without overflow, unlike subtracting the
        // two longs.
        return new Date(time).compareTo(new Date(time2));
    }
}
