package my.ui.WheelView;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;

/**
 * Wheel adapter interface
 */
public interface WheelViewAdapter {
	/**
	 * Gets items count
	 * @return the count of wheel items
	 */
	public int getItemsCount();
	
	/**
     * Get a View that displays the data at the specified position in the data set. You can either
     * create a View manually or inflate it from an XML layout file. When the View is inflated, the
     * parent View (GridView, ListView...) will apply layout parameters defined in the cell's
     * layout file (convertView.conf.xml). You can also create an XML file body simply return that.
     * You will return a View to be used as a paged view.
     *
     * @param position the position of the item within the adapter's data set of the item whose view
     *        we want.
     * @param convertView the old view to reuse, if possible. You should check that this view is non-null and of an
     *        appropriate type before using. If it is not possible to convert this view to display
     *        the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to.
     * @return a View corresponding to the data at the specified position.
     */
	public View getItem(int position, View convertView, ViewGroup parent);
	
	 /**
     * Return an empty view to be used as a wheel effect when no enough images are left in wheel view.
     *
     * @param convertView the old view to reuse, if possible. You should check that this view is non-null and of an
     *        appropriate type before using. If it is not possible to convert this view to display
     *        the correct data, this method can create a new view.
     * @param parent the parent that this view will eventually be attached to.
     * @return a View object to fill the empty space.
     */
    public View getEmptyItem(View convertView, ViewGroup parent);
	
	 /**
     * Register an observer that is called when changes happen to the data used by this adapter.
     *
     * @param observer the object that gets notified when the vertical paged view's adapter's data changes.
     */
    public void registerDataSetObserver(DataSetObserver observer);

    /**
     * Unregister an observer that has previously been registered with this adapter via
     * {@link #registerDataSetObserver}.
     *
     * @param observer the object to unregister.
     */
    public void unregisterDataSetObserver(DataSetObserver observer);
}
