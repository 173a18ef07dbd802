/*
 * Exercises a business account's campaign pages against a local backend, with the account's
 * currency set both on the server and in the profile the app holds. Tests drive the ads builder
 * through the visit campaign form, its preview and the dashboard; walk the dashboard's row menu
 * through pause, resume and delete; check the form's validation; and check the day count of a
 * schedule across a clock change. Server state is read back through campaign/list, and API calls
 * are awaited with a latch.
 */
package com.talrato.placey.ui.biz.campaign;

import static com.talrato.placey.ui.biz.BizPages.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.model.LatLng;
import com.talrato.placey.R;
import com.talrato.placey.base.prefs.UserPrefs;
import com.talrato.placey.model.biz.campaign.Campaign;
import com.talrato.placey.model.biz.campaign.CampaignArea;
import com.talrato.placey.model.poi.Place;
import com.talrato.placey.service.Backend;
import com.talrato.placey.ui.biz.AdsBuilderPage;
import com.talrato.placey.ui.biz.BizPages;
import com.talrato.placey.ui.biz.campaign.dashboard.CampaignListPage;
import com.talrato.placey.ui.biz.campaign.vc.BizAreaSelectionPage;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignCreatePage;
import com.talrato.placey.ui.biz.campaign.vc.VisitCampaignPreviewPage;
import com.talrato.placey.ui.biz.view.BidInputWidget;
import com.talrato.sdk.ApiCallback;
import com.talrato.sdk.ResponseException;
import com.talrato.sdk.api.CampaignApi;
import com.talrato.sdk.api.CardApi;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.parceler.Parcels;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;

import java.lang.reflect.Proxy;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/** A business account's visit campaigns: made on the ads builder's form, previewed, sent, then run from the dashboard. */
@RunWith(RobolectricTestRunner.class)
public class CampaignPagesTest {
    private Backend backend;

    @Before
    public void setUp() throws Exception {
        backend = new Backend();
        String me = Backend.signIn("biz-ann", "ann.biz");
        // The server's currency setting and the held profile's currency are both set to USD.
        await(CampaignApi.setCurrency("USD"));
        BizPages.useProfile(me, "USD");
    }

    @After
    public void tearDown() {
        backend.stop();
    }

    /**
     * Blocks up to 10 seconds for the call's callback; either outcome counts the latch down, so a
     * call that never answers fails with "no answer", and an error is rethrown as an
     * AssertionError naming its event.
     */
    private static <T> T await(ApiCallback<T> call) throws InterruptedException {
        final Object[] out = new Object[1];
        final ResponseException[] failure = new ResponseException[1];
        final CountDownLatch done = new CountDownLatch(1);
        call.then(new ApiCallback<T>() {
            @Override public void onCompleted(T v) { out[0] = v; done.countDown(); }
            @Override public void onError(ResponseException e) { failure[0] = e; done.countDown(); }
        });
        assertTrue("no answer", done.await(10, TimeUnit.SECONDS));
        if (failure[0] != null) throw new AssertionError("failed: " + failure[0].getEvent(), failure[0]);
        // The value comes through an Object array, so the cast is unchecked.
        @SuppressWarnings("unchecked") T value = (T) out[0];
        return value;
    }

    private static void type(View widget, String text) {
        ((EditText) widget.findViewById(R.id.edittext_amount)).setText(text);
    }

    private static JSONArray serverCampaigns() throws Exception {
        // The server's campaigns, as the "campaign_list" array of its answer.
        return Backend.send("campaign/list", new JSONObject()).getJSONArray("campaign_list");
    }

    @Test
    public void aFilledCampaignIsPreviewedSentAndListedOnTheDashboard() throws Exception {
        await(CardApi.createCard("tok_visa"));  // a saved card, the account's default
        UserPrefs.getInstance(RuntimeEnvironment.getApplication()).putBoolean("ads_builder", true);  // the intro was seen

        BizPages pages = new BizPages();
        AdsBuilderPage.open(pages.host);
        AdsBuilderPage builder = pages.page(AdsBuilderPage.class);
        // Waits until the card image is selected, before going on to the form.
        waitFor(() -> builder.requireView().findViewById(R.id.imageview_credit_card).isSelected());
        builder.requireView().findViewById(R.id.button_create_visit_campaign).performClick();

        VisitCampaignCreatePage form = pages.page(VisitCampaignCreatePage.class);
        View formView = form.requireView();
        ((EditText) formView.findViewById(R.id.edittext_name)).setText("Lunch rush");
        // the place and area the area page hands back
        Place cafe = new Place();
        cafe.id = "cafe-1";
        cafe.name = "Corner Cafe";
        cafe.setPosition(new LatLng(25.0330, 121.5654));
        Bundle area = new Bundle();
        area.putParcelable("place", Parcels.wrap(cafe));
        area.putParcelable("area", Parcels.wrap(new CampaignArea(25.0330, 121.5654, 800)));
        area.putString("path", "");
        // Handed in with the area page's request code and RESULT_OK, as that page returns its
        // choice; the path is empty.
        form.deliverResult(BizAreaSelectionPage.REQUEST_CODE_AREA, Activity.RESULT_OK, area);
        BidInputWidget bid = formView.findViewById(R.id.bid_input_widget);
        waitFor(() -> bid.getMin() > 0);  // the server's criteria for the place arrived
        type(bid, "0.5");
        // A 0.5 bid and a budget of 20.
        type(formView.findViewById(R.id.budget_input_widget), "20");
        formView.findViewById(R.id.button_create_campaign).performClick();

        VisitCampaignPreviewPage preview = pages.page(VisitCampaignPreviewPage.class);
        assertEquals("Lunch rush", ((TextView) preview.requireView().findViewById(R.id.textview_name)).getText().toString());
        Button confirm = preview.requireView().findViewById(R.id.button_confirm);
        waitFor(confirm::isEnabled);  // a default card is on file
        confirm.performClick();

        // back on the ads builder, which opens the dashboard listing it
        CampaignListPage list = pages.page(CampaignListPage.class);
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerview);
        // adapterOf reaches under the load-more footer to the list's own adapter.
        CampaignListPage.CampaignAdapter adapter = BizPages.adapterOf(rows, CampaignListPage.CampaignAdapter.class);
        waitFor(() -> adapter.getItems().stream().anyMatch(c -> "Lunch rush".equals(c.name)));
        // The preview is gone once the campaign is sent.
        assertNull(BizPages.find(pages.activity.getSupportFragmentManager(), VisitCampaignPreviewPage.class));
        // The only campaign made, so index 0 is it.
        JSONObject sent = serverCampaigns().getJSONObject(0);
        assertEquals("Lunch rush", sent.getString("name"));
        assertEquals(20.0, sent.getJSONObject("budget").getDouble("total"), 0.001);
        assertEquals("cafe-1", sent.getJSONObject("place").getString("place_id"));
        // The radius is the 800 from the area delivered above.
        assertEquals(800, sent.getJSONObject("area").getInt("radius"));
    }

    @Test
    public void aScheduleAcrossTheSpringClockChangeCountsEachOfItsDays() {
        // New York's clocks go forward on 8 March 2026, so 7 to 9 March is a day short of 72 hours
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone("America/New_York"));
        day.clear();
        day.set(2026, Calendar.MARCH, 7);
        Campaign spring = campaign("Spring", day.getTimeInMillis());
        day.set(2026, Calendar.MARCH, 9);
        spring.schedule.endDate = day.getTimeInMillis();
        assertEquals(3, AreaScreenshotter.countScheduleDays(spring));
    }

    private static Campaign campaign(String name, long startDate) {
        // A visit campaign ("v") of seven days, with a 0.5 bid and 30 in total, which is 60 bids.
        Campaign c = new Campaign();
        c.type = "v";
        c.name = name;
        c.schedule.startDate = startDate;
        c.schedule.endDate = startDate + TimeUnit.DAYS.toMillis(7);
        c.budget.currency = "USD";
        c.budget.bid = 0.5;
        c.budget.total = 30;
        return c;
    }

    /** The row's menu as the dashboard builds it for that campaign. */
    private static Menu menuOf(CampaignListPage list, RecyclerView rows, String campaignId) throws InterruptedException {
        CampaignListPage.CampaignAdapter adapter = BizPages.adapterOf(rows, CampaignListPage.CampaignAdapter.class);
        // The lambda gives null while the campaign isn't in the adapter, so waitFor keeps running
        // the looper until it is; the Integer found is unboxed into position.
        int position = waitFor(() -> {
            for (int i = 0; i < adapter.getItemCount(); i++) if (campaignId.equals(adapter.getItem(i).id)) return i;
            return null;
        });
        // Scrolled to first, then the holder is awaited, since a row off screen has no holder.
        rows.scrollToPosition(position);
        RecyclerView.ViewHolder holder = waitFor(() -> rows.findViewHolderForAdapterPosition(position));
        View option = holder.itemView.findViewById(R.id.imageview_option);
        option.performClick();  // the page keeps the campaign the menu is for
        RoboMenu items = new RoboMenu(list.requireContext());
        // A ContextMenu proxy that forwards each call to the RoboMenu's Menu method of the same
        // name and parameters, so onCreateContextMenu fills items, which are returned and used
        // with onContextItemSelected.
        ContextMenu menu = (ContextMenu) Proxy.newProxyInstance(ContextMenu.class.getClassLoader(), new Class[]{ContextMenu.class},
                (proxy, method, args) -> {
                    try {
                        // Menu.class.getMethod finds only Menu's own methods, so the
                        // ContextMenu-only ones throw NoSuchMethodException and land below.
                        return Menu.class.getMethod(method.getName(), method.getParameterTypes()).invoke(items, args);
                    } catch (NoSuchMethodException e) {
                        return null;  // header settings of a context menu
                    }
                });
        list.onCreateContextMenu(menu, option, null);
        return items;
    }

    private static int status(String id) throws Exception {
        JSONArray all = serverCampaigns();
        for (int i = 0; i < all.length(); i++)
            if (all.getJSONObject(i).getString("id").equals(id)) return all.getJSONObject(i).getInt("status");
        // Not a status the server gives; it marks a campaign the list no longer has.
        return -100;  // gone
    }

    @Test
    public void theDashboardMenuPausesResumesAndDeletesCampaigns() throws Exception {
        // One started a day ago, status 1, and one starting in a week, status 0.
        Campaign running = await(CampaignApi.create(campaign("Running", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(1))));
        Campaign scheduled = await(CampaignApi.create(campaign("Next week", System.currentTimeMillis() + TimeUnit.DAYS.toMillis(7))));
        assertEquals(1, status(running.id));
        assertEquals(0, status(scheduled.id));

        BizPages pages = new BizPages();
        pages.host.startFragment(new CampaignListPage());
        CampaignListPage list = pages.page(CampaignListPage.class);
        RecyclerView rows = list.requireView().findViewById(R.id.recyclerview);

        Menu menu = menuOf(list, rows, running.id);
        // Menu ids as used here: 2 pauses, 3 resumes, 4 deletes.
        assertNull("a running campaign can't be deleted", menu.findItem(4));
        list.onContextItemSelected(menu.findItem(2));  // pause
        waitFor(() -> {
            // status throws checked exceptions, which the lambda can't, so they are rethrown
            // unchecked.
            try { return status(running.id) == 2; } catch (Exception e) { throw new AssertionError(e); }
        });
        menu = menuOf(list, rows, running.id);
        // Once paused, the menu has no pause item.
        assertNull(menu.findItem(2));
        list.onContextItemSelected(menu.findItem(3));  // resume
        waitFor(() -> {
            try { return status(running.id) == 1; } catch (Exception e) { throw new AssertionError(e); }
        });

        menu = menuOf(list, rows, scheduled.id);
        // A campaign that hasn't started can be deleted.
        assertNotNull(menu.findItem(4));
        list.onContextItemSelected(menu.findItem(4));  // delete
        CampaignListPage.CampaignAdapter adapter = BizPages.adapterOf(rows, CampaignListPage.CampaignAdapter.class);
        waitFor(() -> adapter.getItems().stream().noneMatch(c -> scheduled.id.equals(c.id)));
        assertEquals(-100, status(scheduled.id));
        // Deleting one campaign leaves the other running.
        assertEquals(1, status(running.id));
    }

    @Test
    public void theFormHoldsBackACampaignWithoutNameOrAreaOrWithABudgetBelowItsBid() throws Exception {
        BizPages pages = new BizPages();
        pages.host.startFragment(new VisitCampaignCreatePage());
        VisitCampaignCreatePage form = pages.page(VisitCampaignCreatePage.class);
        View formView = form.requireView();
        View create = formView.findViewById(R.id.button_create_campaign);
        EditText name = formView.findViewById(R.id.edittext_name);

        // Sent empty: the name field shows the required-field message as its text, and the area
        // error shows.
        create.performClick();
        assertEquals(form.getString(R.string.error_field_required), name.getText().toString());
        assertEquals(View.VISIBLE, formView.findViewById(R.id.textview_select_area_error).getVisibility());
        // the message isn't a name: focusing the field empties it, and sending again still fails
        create.performClick();
        // The tag marks the field's text as a message rather than a typed name.
        assertEquals("error", name.getTag());
        name.clearFocus();  // the user leaves the field and comes back to it
        name.requestFocus();
        assertEquals("", name.getText().toString());
        name.setText("Weekend");

        Place cafe = new Place();
        cafe.id = "cafe-3";
        cafe.name = "Quay Cafe";
        cafe.setPosition(new LatLng(25.0330, 121.5654));
        Bundle area = new Bundle();
        area.putParcelable("place", Parcels.wrap(cafe));
        area.putParcelable("area", Parcels.wrap(new CampaignArea(25.0330, 121.5654, 500)));
        area.putString("path", "");
        form.deliverResult(BizAreaSelectionPage.REQUEST_CODE_AREA, Activity.RESULT_OK, area);
        BidInputWidget bid = formView.findViewById(R.id.bid_input_widget);
        // The bid's minimum comes from the server once it has the place.
        waitFor(() -> bid.getMin() > 0);
        type(bid, "5");
        View budget = formView.findViewById(R.id.budget_input_widget);
        type(budget, "2");  // less than one bid
        create.performClick();
        BizPages.idle();
        // The budget error shows and no preview is opened.
        assertEquals(View.VISIBLE, budget.findViewById(R.id.textview_error).getVisibility());
        assertNull(BizPages.find(pages.activity.getSupportFragmentManager(), VisitCampaignPreviewPage.class));

        // A budget equal to one bid, 5 against 5, is enough for the preview to open.
        type(budget, "5");
        create.performClick();
        assertEquals("Weekend", pages.page(VisitCampaignPreviewPage.class).campaign.name);
    }
}
