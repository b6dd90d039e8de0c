package net.ia.iawriter.x.stylecheck.utils;

import java.util.List;
import java.util.stream.Collectors;

import net.ia.iawriter.x.stylecheck.pattern.PatternRange;

import org.apache.commons.collections.CollectionUtils;

public class PatternRangeUtils {
    /**
     * Merge all <code>PatternRange</code>s that are overlapping or have touching borders.
     *
     * @param ranges All ranges to merge.
     * @return List of ranges that don't overlap anymore.
     */
    public static List<PatternRange> mergeOverlaps(final List<PatternRange> ranges) {
        // Null, empty or single-element input is returned as the same list, not a copy.
        if (CollectionUtils.isEmpty(ranges) || ranges.size() == 1) {
            return ranges;
        }

        final List<PatternRange> sortedRanges = ranges.stream()
                .sorted((range1, range2) -> range1.getStart() - range2.getStart())
                .collect(Collectors.toList());

        int current = 0;
        int next = 1;
        while (next < sortedRanges.size()) {
            // Ranges are sorted by start, so only the end of the current merged range needs
            // checking. Touching ranges merge too: [0,3] and [3,5] become [0,5].
            if (sortedRanges.get(current).getEnd() >= sortedRanges.get(next).getStart()) {
                // overlap or touching borders -> merge
                sortedRanges.set(current, new PatternRange(
                        Math.min(sortedRanges.get(current).getStart(), sortedRanges.get(next).getStart()),
                        Math.max(sortedRanges.get(current).getEnd(), sortedRanges.get(next).getEnd()))
                );
            } else {
                // no overlap with current range. update current, so it is the next one.
                sortedRanges.set(++current, sortedRanges.get(next));
            }

            next++;
        }

        // Merged ranges are packed at the front of the sorted copy, and the result is a view of
        // that copy. The input list keeps its original order.
        return sortedRanges.subList(0, current + 1);
    }
}
