/*
 * Keeps points and draw status in fields, so update can be called before the view exists and
 * onCreateView applies them later; adapter is non-null only once the views exist. refresh
 * downloads the prize record on a plain thread, saves the points through App and hands the record
 * to show on the UI thread. show posts points and status as sticky bus events and lists the prizes
 * whose id appears in no claim. onClick maps the pressed button to a payout method and queues a
 * claim request; success refreshes.
 */
package com.quadera.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.adapter.CollectPrizeAdapter;
import com.quadera.android.lite.R;
import com.quadera.android.model.MyPrize;
import com.quadera.android.model.Points;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.util.AppLogger;
import com.quadera.android.util.JsonUtils;
import com.quadera.android.ws.ApiRequest;
import com.quadera.android.ws.BaseWebService;
import com.quadera.android.ws.FormParams;
import com.quadera.android.xmpp.XMPPService;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * The prizes tab: points and prize-draw status as Home passes them, and the won prizes not yet
 * claimed, each with its collect buttons. refresh reads the user's prize record from the backend
 * (GET /prize/{appKey}) and posts its points and draw status on the bus, which brings them back
 * through Home. A button claims the prize for its method; the outcome is shown in a toast.
 */
public class PrizesFragment extends RefreshableFragment implements View.OnClickListener {

    /** The backend's prize record of the user. */
    static class PrizeRecord {
        Points points;
        PrizeDrawStatus drawStatus;
        MyPrize[] prizes;
        MyPrize[] claims;
    }

    private Points points;
    private PrizeDrawStatus prizeDrawStatus;
    private TextView pointsText;
    private TextView statusText;
    private CollectPrizeAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list, container, false);
        pointsText = (TextView) view.findViewById(R.id.listHeader);
        statusText = (TextView) view.findViewById(R.id.listHeader2);
        adapter = new CollectPrizeAdapter(getActivity(), this);
        ((ListView) view.findViewById(R.id.list)).setAdapter(adapter);
        // Applies values that update stored before the view existed; either may still be null.
        update(points, prizeDrawStatus);
        refresh();
        return view;
    }

    /**
     * The latest values from Home; either may be null.
     */
    public void update(Points points, PrizeDrawStatus prizeDrawStatus) {
        this.points = points;
        this.prizeDrawStatus = prizeDrawStatus;
        if (adapter != null) {
            // Each header hides when it has nothing to show; the status line needs a non-null
            // status string, not just a status object.
            pointsText.setVisibility(points == null ? View.GONE : View.VISIBLE);
            pointsText.setText(points == null ? "" : getString(R.string.home_points, points.points));
            boolean hasStatus = prizeDrawStatus != null && prizeDrawStatus.status != null;
            statusText.setVisibility(hasStatus ? View.VISIBLE : View.GONE);
            statusText.setText(hasStatus ? getString(R.string.home_prize_draw, prizeDrawStatus.status) : "");
        }
    }

    @Override
    public void refresh() {
        if (adapter == null) {
            return;
        }
        // Posting needs a view captured now; getView is used when present, otherwise pointsText.
        final View view = getView() != null ? getView() : pointsText;
        final String url = BaseWebService.getApiUrl("/prize/" + XMPPService.getAppKey());
        // The download runs off the UI thread, since Android forbids network work there; any
        // failure is only logged and the current list stays.
        new Thread(() -> {
            try (InputStream in = new URL(url).openStream()) {
                // The \A delimiter makes next return the whole stream as one string; an empty body
                // makes next throw NoSuchElementException, which the catch logs.
                PrizeRecord record = JsonUtils.fromJson(new Scanner(in, "UTF-8").useDelimiter("\\A").next(), PrizeRecord.class);
                // Points are saved before the post, so they are stored even if show never updates
                // the view.
                App.savePoints(record.points);
                view.post(() -> show(record));
            } catch (Exception e) {
                AppLogger.debug("PrizesFragment", "prize record: " + e);
            }
        }).start();
    }

    private void show(PrizeRecord record) {
        // Sticky posts reach Home, which passes the values back through update, and they remain
        // for subscribers that register later.
        App.getEventBus().postSticky(record.points);
        App.getEventBus().postSticky(record.drawStatus);
        List<MyPrize> open = new ArrayList<>();
        // A prize is open when no claim has its id: prizes 1, 2 and 3 with a claim for 2 give rows
        // 1 and 3. The check compares every prize with every claim.
        for (MyPrize prize : record.prizes) {
            boolean claimed = false;
            for (MyPrize claim : record.claims) {
                claimed |= claim.getId().equals(prize.getId());
            }
            if (!claimed) {
                open.add(prize);
            }
        }
        // Guarded like refresh, since show runs later on the UI thread.
        if (adapter != null) {
            adapter.setItems(open);
        }
    }

    /**
     * A collect button: its tag is the prize, its id the payout method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Any id not matched falls through to "donate", so a new button needs its own entry in
        // this chain to get a different method.
        String method = id == R.id.collectPrizeAmazon ? "amazon" : id == R.id.collectPrizeBank ? "bank"
                : id == R.id.collectPrizePaypal ? "paypal" : id == R.id.collectPrizeManual ? "manual"
                : id == R.id.collectPrizeGiftVoucher ? "voucher" : "donate";
        try {
            FormParams fp = new FormParams();
            fp.add("method", method);
            // The prize comes from the button's tag, which must be a MyPrize; the URL joins the
            // app key and that prize's id.
            String url = BaseWebService.getApiUrl("/prize/claim/" + XMPPService.getAppKey() + "/" + ((MyPrize) v.getTag()).getId());
            // Success shows a toast and refreshes, so the list is rebuilt from the new record;
            // failure only shows a toast. Both toasts use the application context.
            App.getWsClient().addToRequestQueue(new ApiRequest<>(url, fp, Map.class, response -> {
                Toast.makeText(App.getInstance(), R.string.home_claim_sent, Toast.LENGTH_SHORT).show();
                refresh();
            }, error -> Toast.makeText(App.getInstance(), R.string.home_claim_failed, Toast.LENGTH_SHORT).show(),
                    AppConstants.RequestType.DEFAULT));
        } catch (Exception e) {
            // Exceptions while building the request are reported, and the user sees no toast.
            App.reportException(e);
        }
    }
}
