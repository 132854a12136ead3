/*
 * List page showing recent ticket scans from the local database, newest first, hosted as page 1 of
 * ActivityViewPagerMain. onCreate takes the application, the context and the shared verification
 * and login contexts from the host activity. Each time the page becomes visible, it stops scanning
 * on the scan page, sends unsent tickets and reloads the list.
 */
package at.norrador.capticket;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import at.norrador.capticket.db.Ticketscan;
import at.norrador.capticket.loader.login.LoginContext;
import at.norrador.capticket.loader.verification.ITicketVerificationContext;
import at.norrador.capticket.tools.Helper;
import at.norrador.capticket.tools.Settings;

import com.orm.SugarRecord;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FragmentScanHistory extends ListFragment {

    private static final String TAG = FragmentScanHistory.class.getCanonicalName();
    private static final long INTERVAL_AUTOUPDATE_UI_DURATION_MILLIS = 10000L;

    private ActivityViewPagerMain actViewPager;
    private CCTSApplication app;
    private Context ctx;
    ITicketVerificationContext ticketVerificationContext;
    LoginContext loginContext;

    public FragmentScanHistory() {
    }

    /**
     * Arguments go in a Bundle so they survive the framework re-creating the fragment.
     */
    public static FragmentScanHistory newInstance(int page, String title) {
        FragmentScanHistory fragmentScanHistory = new FragmentScanHistory();
        Bundle args = new Bundle();
        args.putInt("someInt", page);
        args.putString("someTitle", title);
        fragmentScanHistory.setArguments(args);
        return fragmentScanHistory;
    }

    private void updateUi() {
        List<TicketScanEntry> ticketsScanHistory = new ArrayList<>();
        // The lower bound is the first day of the previous year at the current time of day:
        // DAY_OF_YEAR is set to 1, then one year is subtracted.
        Calendar c = new GregorianCalendar();
        c.set(Calendar.DAY_OF_YEAR, 1);
        c.add(Calendar.YEAR, -1);
        Date d1 = c.getTime();
        Date d2 = new Date();
        // Rows with tdat between the two bounds, ordered by tdat descending and capped at
        // Settings.getHistoryLines rows.
        for (Ticketscan rec : SugarRecord.find(Ticketscan.class, "(tdat >= ? and tdat <= ?)", new String[]{Ticketscan.formatDate(d1), Ticketscan.formatDate(d2)}, null, "tdat desc", Settings.getHistoryLines(ctx))) {
            ticketsScanHistory.add(new TicketScanEntry(rec));
        }
        // A new adapter replaces the old one on each refresh.
        TicketScanAdapter adapter = new TicketScanAdapter(ticketsScanHistory, getActivity());
        setListAdapter(adapter);
    }

    /**
     * Returns null until updateUi has set an adapter.
     */
    public TicketScanAdapter getListAdapter() {
        return (TicketScanAdapter)super.getListAdapter();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int page = getArguments().getInt("someInt", 0);
        String title = getArguments().getString("someTitle");
        app = ((CCTSApplication) getActivity().getApplication());
        ctx = getActivity().getApplicationContext();
        // The host must be ActivityViewPagerMain or the cast throws, and getArguments() above is
        // non-null only for instances made by newInstance; the shared contexts come from the
        // host's getters.
        actViewPager = (ActivityViewPagerMain) getActivity();
        ticketVerificationContext = actViewPager.getTicketVerificationContext();
        loginContext = actViewPager.getLoginContext();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_scanhistory, container, false);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Logs the position and id before ListFragment's default handling.
        Log.d(TAG, "pos=" + position + "; id=" + id);
        TicketScanEntry ticketScanEntry = (TicketScanEntry) getListView().getItemAtPosition(position);
        super.onListItemClick(l, v, position, id);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // Make sure that we are currently visible
        if (isVisibleToUser) {
            // Stop scanning while the history is shown
            ActivityViewPagerMain.fragTicketScan.stopScanning();
            // After scanning stops, pending tickets are sent with the application's chip ID and
            // the list is rebuilt. This relies on fragTicketScan already being set by the pager
            // adapter, and on ctx and the contexts set in onCreate.
            Helper.sendUnsentTickets(ctx, ticketVerificationContext, loginContext, app.chipID);
            updateUi();
        }
    }
}
