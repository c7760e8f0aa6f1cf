/*
 * Fills a list with one row per package name, showing the app's icon, its label, and a checkbox
 * that is ticked when the name is in the selected list. The same package-name list is handed to
 * the ArrayAdapter superclass and kept in a field, so both read a single list. Rows are recycled,
 * which is why each reused row is reset before it is filled.
 */
package torrotra.flashonnotifications;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class AppsListAdapter extends ArrayAdapter<String>
{
    List<String> installed_apps_package_namesList;
    /**
     * Only read here, through contains, to decide whether a row's checkbox is ticked.
     */
    ArrayList<String> selected_apps;

    Context context;
    int resource;
    PackageManager packageManager;

    public AppsListAdapter(Context context, int resource, List<String> installed_apps_package_namesList, ArrayList<String> selected_apps)
    {
        super(context, resource, installed_apps_package_namesList);
        this.installed_apps_package_namesList = installed_apps_package_namesList;
        this.selected_apps = selected_apps;

        this.context = context;
        this.resource = resource;
        packageManager = context.getPackageManager();
    }

    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView;

        // The checkbox below is only ever set to true, so a reused row must be cleared first or it
        // would keep the previous app's tick and label.
        if(convertView != null)
        {
            rowView = convertView;
            CheckBox checkBox = rowView.findViewById(R.id.checkBox1);
            checkBox.setChecked(false);

            TextView textView1 = rowView.findViewById(R.id.textView1);
            textView1.setText("");
        }
        else
        {
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(resource, parent, false);
        }

        try
        {
            // If the package can't be found, the exception is caught and the row is returned as it
            // stands: a reused row keeps its old icon but shows a blank label and an empty
            // checkbox.
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(installed_apps_package_namesList.get(position), 0);

            ImageView imageView1 = rowView.findViewById(R.id.imageView1);
            imageView1.setImageDrawable(applicationInfo.loadIcon(packageManager));

            TextView textView1 = rowView.findViewById(R.id.textView1);
            textView1.setText(applicationInfo.loadLabel(packageManager).toString());

            CheckBox checkBox = rowView.findViewById(R.id.checkBox1);
            if(selected_apps.contains(installed_apps_package_namesList.get(position)))
                checkBox.setChecked(true);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }

        return rowView;
    }
    /**
     * Appends straight to the list shared with the superclass instead of calling
     * ArrayAdapter.addAll.
     */
    public void addAll(Collection<? extends String> collection)
    {
        installed_apps_package_namesList.addAll(collection);
    }
}// END OF CLASS
