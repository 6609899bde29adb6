package com.gsdk.gcloud;

import com.gcore.gcloud.plugin.GCloudAppLifecycle;

import java.util.ArrayList;
import java.util.List;

/** One of the observers ApolloWuxia.InitGCloud names; the tests read what reached it. */
public class GCloudAppLifecycleListener implements GCloudAppLifecycle.Observer {
    public static final List<String> events = new ArrayList<>();

    @Override
    public void onLifecycle(String event) {
        events.add(event);
    }
}
