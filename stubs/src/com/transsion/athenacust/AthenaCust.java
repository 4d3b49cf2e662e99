// Stand-in for the maker's analytics service (not served anywhere): each submitted event is
// written to the Android log with its name, id and bundle, so a run shows what was reported.
package com.transsion.athenacust;

import android.os.Bundle;
import android.util.Log;

public class AthenaCust {
    private final String name;
    private final long id;
    private Bundle bundle = new Bundle();

    public AthenaCust(String name, long id) {
        this.name = name;
        this.id = id;
    }

    public AthenaCust trackCommon(Bundle bundle, Object extra) {
        this.bundle = bundle;
        return this;
    }

    public void submit() {
        Log.i("AthenaCust", name + " " + id + " " + bundle);
    }
}
