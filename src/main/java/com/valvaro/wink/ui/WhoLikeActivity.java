/*
 * Shows the users returned by MatchManager.getRelationUsers in a three-column vertical grid. The
 * whole grid is redrawn whenever MessageManager reports a message received or updated. On destroy
 * the listener is removed and a "WhoLikeReRefreshReciver" broadcast is sent so other screens can
 * refresh.
 */
package com.valvaro.wink.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.valvaro.wink.R;
import com.valvaro.wink.adapter.WhoLikeAdapter;
import com.valvaro.wink.im.BaseMessage;
import com.valvaro.wink.model.MatchManager;
import com.valvaro.wink.model.MessageManager;
import com.valvaro.wink.widget.CustomGridLayoutManager;
import com.valvaro.wink.widget.ItemSpacingDecoration;

public class WhoLikeActivity extends BaseActivity implements MessageManager.MessageListener {

    private RecyclerView recyclerView;
    private WhoLikeAdapter adapter;
    private ActionBar actionBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_who_like);
        // The listener is registered before initRecyclerView creates the adapter that its
        // callbacks use.
        MessageManager.getInstance().addMessageListener(this);
        initRecyclerView();
        initToolbar();
    }


    private void initRecyclerView() {
        // The adapter is built over the collection returned by getRelationUsers, and the message
        // callbacks only ask it to rebind, not to reload.
        adapter = new WhoLikeAdapter(this, MatchManager.getInstance().getRelationUsers());
        recyclerView = (RecyclerView) findViewById(R.id.rv_wholikes_grid);
        CustomGridLayoutManager manager = new CustomGridLayoutManager(this, 3, GridLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(adapter);
        int space = getResources().getDimensionPixelSize(R.dimen.divier_nearby_list);
        // The divider dimension goes in the second position of ItemSpacingDecoration; the other
        // three spacings are zero.
        recyclerView.addItemDecoration(new ItemSpacingDecoration(0, space, 0, 0));
    }

    private void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(getResources().getDrawable(R.drawable.selector_home_as_upindicator));
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setDisplayShowTitleEnabled(true);
        actionBar.setTitle(R.string.who_like_you);

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // There is no break, but the switch ends here, so super still handles home after
            // finish().
            case android.R.id.home: {
                finish();
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onLikeReceived(BaseMessage msg) {
        // The message itself is ignored; notifyDataSetChanged rebinds every visible cell.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onMatchReceived(BaseMessage msg) {
        adapter.notifyDataSetChanged();
    }


    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the listener stops MessageManager from calling into this destroyed screen; the
        // broadcast carries only the action name.
        MessageManager.getInstance().removeMessageListener(this);
        Intent sintent = new Intent("WhoLikeReRefreshReciver");
        sintent.putExtra("action", "WhoLikeReRefreshReciver");
        sendBroadcast(sintent);
    }
}
