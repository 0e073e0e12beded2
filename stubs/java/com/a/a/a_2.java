// Stand-in for the LogEntries remote logger: keeps the token it was made with and each line it is handed.
package com.a.a;

import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class a_2 {
    /** The logger last made by a(Context, String). */
    public static a_2 instance;

    public final String token;
    /** Every line logged, in order. */
    public final List<String> lines = new CopyOnWriteArrayList<>();

    private a_2(String token) {
        this.token = token;
    }

    public static a_2 a(Context context, String token) {
        instance = new a_2(token);
        return instance;
    }

    public void a(String line) {
        lines.add(line);
    }
}
