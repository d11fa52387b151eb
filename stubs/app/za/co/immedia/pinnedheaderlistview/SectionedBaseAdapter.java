/*
 * Small working replacement for SectionedBaseAdapter of the PinnedHeaderListView library, which is
 * not served by any registry here. It lays the sections out as one flat list: each section's
 * header row, then its item rows, and maps flat positions to (section, position in section).
 */
package za.co.immedia.pinnedheaderlistview;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class SectionedBaseAdapter extends BaseAdapter {

    public abstract Object getItem(int section, int position);

    public abstract long getItemId(int section, int position);

    public abstract int getSectionCount();

    public abstract int getCountForSection(int section);

    public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

    public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

    public int getItemViewType(int section, int position) {
        return 0;
    }

    public int getItemViewTypeCount() {
        return 1;
    }

    public int getSectionHeaderViewType(int section) {
        return 0;
    }

    public int getSectionHeaderViewTypeCount() {
        return 1;
    }

    @Override
    public final int getCount() {
        int count = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            count += getCountForSection(section) + 1;
        }
        return count;
    }

    /**
     * Returns {section, position in section}; the position is -1 for a section header.
     */
    private int[] locate(int flatPosition) {
        int start = 0;
        for (int section = 0; section < getSectionCount(); section++) {
            int rows = getCountForSection(section) + 1;
            if (flatPosition < start + rows) {
                return new int[] {section, flatPosition - start - 1};
            }
            start += rows;
        }
        throw new IndexOutOfBoundsException("position " + flatPosition);
    }

    public final boolean isSectionHeader(int flatPosition) {
        return locate(flatPosition)[1] == -1;
    }

    @Override
    public final Object getItem(int flatPosition) {
        int[] at = locate(flatPosition);
        return at[1] == -1 ? null : getItem(at[0], at[1]);
    }

    @Override
    public final long getItemId(int flatPosition) {
        int[] at = locate(flatPosition);
        return at[1] == -1 ? -1 : getItemId(at[0], at[1]);
    }

    @Override
    public final View getView(int flatPosition, View convertView, ViewGroup parent) {
        int[] at = locate(flatPosition);
        return at[1] == -1 ? getSectionHeaderView(at[0], convertView, parent) : getItemView(at[0], at[1], convertView, parent);
    }

    /** Item types come first, then the header types after them. */
    @Override
    public final int getItemViewType(int flatPosition) {
        int[] at = locate(flatPosition);
        return at[1] == -1 ? getItemViewTypeCount() + getSectionHeaderViewType(at[0]) : getItemViewType(at[0], at[1]);
    }

    @Override
    public final int getViewTypeCount() {
        return getItemViewTypeCount() + getSectionHeaderViewTypeCount();
    }
}
