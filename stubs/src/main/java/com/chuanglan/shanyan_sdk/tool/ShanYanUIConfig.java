// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.tool.ShanYanUIConfig: the
// auth page's look, here only the custom views shown under the login button, each with the
// listener told of its clicks and whether a click closes the page.
package com.chuanglan.shanyan_sdk.tool;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface;

import java.util.ArrayList;
import java.util.List;

public class ShanYanUIConfig {

    private final List<View> views;
    private final List<Boolean> finishes;
    private final List<ShanYanCustomInterface> listeners;

    private ShanYanUIConfig(Builder builder) {
        views = builder.views;
        finishes = builder.finishes;
        listeners = builder.listeners;
    }

    /** Adds the custom views to the auth page's content; a click (closes the page and) tells the listener. */
    public void addCustomViews(Activity page, ViewGroup content) {
        for (int i = 0; i < views.size(); i++) {
            View view = views.get(i);
            boolean finish = finishes.get(i);
            ShanYanCustomInterface listener = listeners.get(i);
            if (view.getParent() != null) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            view.setOnClickListener(v -> {
                if (finish) {
                    page.finish();
                }
                if (listener != null) {
                    listener.onClick(page, v);
                }
            });
            content.addView(view);
        }
    }

    public static class Builder {
        private final List<View> views = new ArrayList<>();
        private final List<Boolean> finishes = new ArrayList<>();
        private final List<ShanYanCustomInterface> listeners = new ArrayList<>();

        public Builder addCustomView(View view, boolean finish, ShanYanCustomInterface listener) {
            views.add(view);
            finishes.add(finish);
            listeners.add(listener);
            return this;
        }

        public ShanYanUIConfig build() {
            return new ShanYanUIConfig(this);
        }
    }
}
