package com.quadera.android.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.quadera.android.App;
import com.quadera.android.AppConstants;
import com.quadera.android.adapter.CollectPrizeAdapter;
import com.quadera.android.lite.R;
import com.quadera.android.model.MyPrize;
import com.quadera.android.model.Points;
import com.quadera.android.model.PrizeDrawStatus;
import com.quadera.android.util.PreferenceUtils;
import com.quadera.android.ws.ApiRequest;
import com.quadera.android.ws.BaseWebService;
import com.quadera.android.ws.FormParams;
import com.quadera.android.xmpp.XMPPService;

import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.Map;

/**
 * The prizes tab: points and prize-draw status as Home passes them, and the won prizes from the
 * backend with one collect button per payout method. A button sends the claim for its method and
 * the outcome is shown in a toast; a claimed prize leaves the list.
 */
public class PrizesFragment extends RefreshableFragment implements View.OnClickListener {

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
        refresh();
        return view;
    }

    /**
     * The latest values from Home; either may be null.
     */
    public void update(Points points, PrizeDrawStatus prizeDrawStatus) {
        this.points = points;
        this.prizeDrawStatus = prizeDrawStatus;
        bindStatus();
    }

    private void bindStatus() {
        if (adapter == null) {
            return;
        }
        pointsText.setVisibility(points == null ? View.GONE : View.VISIBLE);
        if (points != null) {
            pointsText.setText(getString(R.string.home_points, points.points));
        }
        statusText.setVisibility(prizeDrawStatus == null ? View.GONE : View.VISIBLE);
        if (prizeDrawStatus != null) {
            statusText.setText(getString(R.string.home_prize_draw, prizeDrawStatus.status));
        }
    }

    /**
     * Shows the status and loads the won prizes again.
     */
    @Override
    public void refresh() {
        if (adapter == null) {
            return;
        }
        bindStatus();
        send("/prize/list/", null, null, MyPrize[].class, new Response.Listener<MyPrize[]>() {
            @Override
            public void onResponse(MyPrize[] prizes) {
                if (adapter != null) {
                    adapter.setItems(Arrays.asList(prizes));
                }
            }
        });
    }

    /**
     * A collect button: its tag is the prize, its id the payout method.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        String method = id == R.id.collectPrizeAmazon ? "amazon" : id == R.id.collectPrizeBank ? "bank"
                : id == R.id.collectPrizePaypal ? "paypal" : id == R.id.collectPrizeManual ? "manual"
                : id == R.id.collectPrizeGiftVoucher ? "voucher" : "donate";
        send("/prize/claim/", ((MyPrize) v.getTag()).getId(), method, Map.class, new Response.Listener<Map>() {
            @Override
            public void onResponse(Map response) {
                Toast.makeText(App.getInstance(), R.string.home_claim_sent, Toast.LENGTH_SHORT).show();
                refresh();
            }
        });
    }

    /**
     * Posts the user's credentials (and the prize and method of a claim) to the backend; a
     * failure shows the claim-failed toast for a claim and is only logged for the list.
     */
    private <T> void send(String path, String prizeId, String method, Class<T> responseClass, Response.Listener<T> listener) {
        final boolean claim = prizeId != null;
        try {
            FormParams fp = new FormParams();
            fp.add("jid", PreferenceUtils.getOwnJid());
            fp.add("appkey", XMPPService.getAppKey());
            if (claim) {
                fp.add("prize", prizeId);
                fp.add("method", method);
            }
            App.getWsClient().addToRequestQueue(new ApiRequest<T>(BaseWebService.getApiUrl(path), fp, responseClass, listener, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    if (claim) {
                        Toast.makeText(App.getInstance(), R.string.home_claim_failed, Toast.LENGTH_SHORT).show();
                    }
                }
            }, AppConstants.RequestType.DEFAULT));
        } catch (UnsupportedEncodingException e) {
            App.reportException(e);
        }
    }
}
