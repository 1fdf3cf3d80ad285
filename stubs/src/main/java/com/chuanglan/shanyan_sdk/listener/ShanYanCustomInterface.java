// Stand-in for the carrier one-key login SDK's com.chuanglan.shanyan_sdk.listener.ShanYanCustomInterface:
// told of a click on a custom view of the auth page (the page as context).
package com.chuanglan.shanyan_sdk.listener;

import android.content.Context;
import android.view.View;

public interface ShanYanCustomInterface {

    void onClick(Context context, View view);
}
