/*
 * Shows a vertical list inside a SlideRecyclerView, with one family_item row for each string held
 * by the adapter. onCreate adds four placeholder entries, so four rows appear. The adapter
 * inflates each row and wraps it in a ViewHolder that looks up the title, number and logo views
 * once. Binding sets nothing, so the rows show the layout as inflated.
 */
package quavatra.qh.com.quavatra;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import my.ui.MyActivity;
import my.ui.SlideRecyclerView;

public class FamilyActivity extends MyActivity {
    private Context mContext;
    private SlideRecyclerView mSlideRecyclerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_family);

        mContext = this;

        mSlideRecyclerView = findViewById(R.id.srv_f);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.setOrientation(LinearLayoutManager.VERTICAL);
        mSlideRecyclerView.setLayoutManager(llm);
        RecyclerviewAdapter adapter = new RecyclerviewAdapter();
        // setData appends rather than replacing, so these four calls make getItemCount return 4.
        adapter.setData("1");
        adapter.setData("1");
        adapter.setData("1");
        adapter.setData("1");
        mSlideRecyclerView.setAdapter(adapter);
    }

    public class RecyclerviewAdapter extends RecyclerView.Adapter{

        private ArrayList<String> datas = new ArrayList<String>();

        public void setData(String data){
            this.datas.add(data);
        }

        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflates through mContext, which onCreate sets to this activity before the adapter
            // is attached.
            View v = LayoutInflater.from(mContext).inflate(R.layout.family_item,parent,false);
            return new ViewHolder(v);
        }

        /**
         * Nothing is bound, so the stored strings never appear in their rows.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {

        }

        public int getItemCount() {
            return this.datas.size();
        }
    }

    /**
     * Holds the row's views so that binding would not have to search the layout again.
     */
    private class ViewHolder extends RecyclerView.ViewHolder{
        public TextView tv_title,tv_num;
        public ImageView img_logo;

        public ViewHolder(View itemView) {
            super(itemView);
            tv_title = itemView.findViewById(R.id.tv_title);
            tv_num = itemView.findViewById(R.id.tv_num);
            img_logo = itemView.findViewById(R.id.img_logo);
        }
    }
}
