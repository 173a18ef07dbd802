/*
 * Checks, under Robolectric, how ShareDialogUtils.sortSharedAppInfo reorders a list of resolved
 * share targets and which link ShareContent2 builds for a post. The targets are bare ResolveInfo
 * objects that carry only an activity name. Results are compared as lists of those names, so each
 * test checks both the order and the contents. Expected strings are read from the app's resources
 * rather than written out.
 */
package com.talrato.placey.util;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.talrato.placey.R;
import com.talrato.placey.model.post.Post;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The share sheet: the order the apps are offered in, and the link a post is shared with. */
@RunWith(RobolectricTestRunner.class)
public class ShareDialogUtilsTest {
    /**
     * The application context serves both the calls under test and the lookups of expected
     * strings, so the assertions follow whatever the resource values are.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Fills in only activityInfo.name, so every other field that sortSharedAppInfo might read
     * keeps its default value.
     */
    private static ResolveInfo target(String activityName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.name = activityName;
        return info;
    }

    /**
     * Flattens a result to activity names in their original order; an entry without activityInfo
     * would throw a NullPointerException here.
     */
    private static List<String> names(List<ResolveInfo> infos) {
        List<String> names = new ArrayList<>();
        for (ResolveInfo info : infos) names.add(info.activityInfo.name);
        return names;
    }

    @Before
    public void setUp() {
        // a post's pictures resolve against the backend address; nothing is fetched here
        System.setProperty("talrato.api.url", "http://127.0.0.1/");
    }

    @Test
    public void favouredAppsComeFirstWithCopyLinkAfterTheFirstGroup() {
        List<ResolveInfo> installed = Arrays.asList(
                target("org.example.Notes"),
                target("com.instagram.share.handleractivity.ShareHandlerActivity"),
                target("com.whatsapp.ContactPicker"));

        // The unknown target goes in first and comes out last. The output has one more entry than
        // the input: a copy-link row whose name is the copy_link string, placed straight after the
        // first favoured target.
        List<ResolveInfo> sorted = ShareDialogUtils.INSTANCE.sortSharedAppInfo(context, installed);

        assertEquals(Arrays.asList(
                "com.whatsapp.ContactPicker",
                context.getString(R.string.copy_link),
                "com.instagram.share.handleractivity.ShareHandlerActivity",
                "org.example.Notes"), names(sorted));
    }

    @Test
    public void aPostIsSharedByItsEncodedIdUnderTheStagingLink() {
        // The id "a b" has a space, which comes out as "+" in the link, so the expected suffix is
        // "post/a+b".
        Post post = new Post("a b");
        ShareDialogUtils.ShareContent2 content = new ShareDialogUtils.ShareContent2(context, "post", post, null, null, null);

        assertEquals(context.getString(R.string.url_share_talrato_stage) + "post/a+b", content.getShareUrl(context));
    }
}
