/*
 * Turns failed network calls and error text into a modal alert with a single "Ok" button on a
 * given Activity. The two response overloads read the body text, try to parse it first as a JSON
 * object and then as a JSON array of objects, and flatten string values and string array elements
 * into lines; if neither parse works, the raw text is shown. All four methods build the dialog on
 * the caller's thread and skip it when the activity is finishing. They then create and show it on
 * the UI thread, storing it in the one shared static field. An IOException while reading and a
 * BadTokenException while showing are printed rather than thrown.
 */
package com.dorvanor.conference.phoenixconvention.helpers;

import android.app.Activity;
import android.content.DialogInterface;
import android.util.Log;
import android.view.WindowManager;

import androidx.appcompat.app.AlertDialog;

import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Response;

public class ErrorHandlerUtil {

    /**
     * Holds the dialog most recently created by any method here and is written on the UI thread.
     * Each show overwrites it, so it refers only to the latest dialog.
     */
    static AlertDialog alertDialog;

    /**
     * Shows the error body of a failed call under a title built from responseCode. The body is
     * read here in full, so the caller must not have consumed it already; an IOException while
     * reading skips the dialog entirely.
     */
    public static void showRetrofitResponseErrorDialog(
            final ResponseBody errorBody,
            final Activity activity,
            final int responseCode
    ) {
        try {

            // string() reads the whole body and closes it. errorMessage starts as this raw text
            // and keeps it when no JSON parse succeeds.
            String errorMessage = errorBody.string();

            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            // For example, a 422 gives "Network Error Code 422: " followed by whatever
            // HttpStatus.getStatusText returns for 422.
            builder.setTitle("Network Error Code " + responseCode + ": " + HttpStatus.getStatusText(responseCode));

            try {
                // First attempt: a top-level JSON object. A JSONException here, as for an array or
                // plain-text body, moves on to the array attempt below.
                JSONObject innerObj = new JSONObject(errorMessage);
                Iterator<String> keys = innerObj.keys();
                // Cleared only after the object parsed, so plain text survives as the message. A
                // string value adds "key : value", and a JSON array adds its string elements one
                // per line without the key. For {"email":["is invalid","is taken"],"detail":"Bad"}
                // the lines are "is invalid", "is taken" and "detail : Bad", in the order keys()
                // yields them.
                errorMessage = "";
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object object = innerObj.opt(key);
                    if (object instanceof String) {
                        errorMessage += key + " : " + innerObj.optString(key) + "\n";
                    } else if (object instanceof JSONArray) {
                        JSONArray innerArray = innerObj.optJSONArray(key);
                        for (int i = 0; i < innerArray.length(); i++) {
                            // Non-string elements such as numbers or nested objects are skipped
                            // without a log.
                            if (innerArray.get(i) instanceof String) {
                                errorMessage += innerArray.optString(i) + "\n";
                            }
                        }
                    } else {
                        // Numbers, booleans, null and nested objects at the top level are only
                        // logged and add nothing to the message.
                        Log.e("MSG", "Object instance of something else?");
                    }
                }
            } catch (JSONException e) {
                try {
                    // Second attempt: a top-level JSON array. Every element must be an object,
                    // since getJSONObject throws otherwise; that exception lands in the catch
                    // below and leaves the message as the raw text.
                    JSONArray array = new JSONArray(errorMessage);
                    List<JSONObject> jsonObjectList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        jsonObjectList.add(array.getJSONObject(i));
                    }
                    // An empty array [] parses and leaves an empty message, giving a dialog with
                    // only its title and button.
                    errorMessage = "";
                    if (!jsonObjectList.isEmpty()) {
                        // Each object is flattened with the same rules as the top-level object
                        // above, and their lines are joined in array order.
                        for (JSONObject innerJsonObject : jsonObjectList) {
                            Iterator<String> keys = innerJsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Object object = innerJsonObject.opt(key);
                                if (object instanceof String) {
                                    errorMessage += key + " : " + innerJsonObject.optString(key) + "\n";
                                } else if (object instanceof JSONArray) {
                                    JSONArray innerArray = innerJsonObject.optJSONArray(key);
                                    for (int i = 0; i < innerArray.length(); i++) {
                                        if (innerArray.get(i) instanceof String) {
                                            errorMessage += innerArray.optString(i) + "\n";
                                        }
                                    }
                                } else {
                                    Log.e("MSG", "Object instance of something else?");
                                }
                            }
                        }
                    }
                } catch (Exception arrayException) {
                    // Reached when the body is neither a JSON object nor an array of objects; the
                    // message is still the raw body text.
                    arrayException.printStackTrace();
                }
            } catch (Exception exception) {
                // Any other exception from the object branch is printed, and the dialog shows
                // whatever text was built up to that point.
                exception.printStackTrace();
            }

            builder.setMessage(errorMessage);
            builder
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // A finishing activity is skipped because its window is going away. The check runs on
            // the caller's thread, so the activity can still close before the posted runnable
            // runs, which the BadTokenException catch below covers.
            if (!activity.isFinishing()) {
                // runOnUiThread runs the code at once when already on the UI thread and otherwise
                // posts it there, so callers may invoke this from a background network callback.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            alertDialog = builder.create();
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException badTokenException) {
                            badTokenException.printStackTrace();
                        }
                    }
                });
            }
        } catch (IOException e) {
            // Only reading the body throws this; nothing is shown in that case.
            e.printStackTrace();
        }
    }

    /**
     * Like the overload above, but takes the whole Response. The code comes from the response, and
     * the text comes from body() when present, else from errorBody(), else it stays empty. Object
     * values one level deep are flattened as well.
     */
    public static void showRetrofitResponseErrorDialog(
            final Response<ResponseBody> response,
            final Activity activity
    ) {
        try {
            final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            String title = "Network Error Code ";
            title += response.code() + ": " + HttpStatus.getStatusText(response.code());
            builder.setTitle(title);

            String errorMessage = "";
            if (response.body() != null) {
                // string() reads and closes the chosen body, so the Response's body can't be read
                // again afterwards.
                errorMessage = response.body().string();
            } else if (response.errorBody() != null) {
                errorMessage = response.errorBody().string();
            }

            // Logs the raw text before parsing replaces it.
            if (errorMessage != null)
                Log.e("TAG", "Response Body: " + errorMessage);

            try {
                JSONObject innerObj = new JSONObject(errorMessage);
                Iterator<String> keys = innerObj.keys();
                errorMessage = "";
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object object = innerObj.opt(key);
                    if (object instanceof String) {
                        errorMessage += key + " : " + innerObj.optString(key) + "\n";
                    } else if (object instanceof JSONArray) {
                        JSONArray innerArray = innerObj.optJSONArray(key);
                        for (int i = 0; i < innerArray.length(); i++) {
                            if (innerArray.get(i) instanceof String) {
                                errorMessage += innerArray.optString(i) + "\n";
                            }
                        }
                    } else if (object instanceof JSONObject) {
                        JSONObject jsonObject = innerObj.optJSONObject(key);
                        Iterator<String> keyIterator = jsonObject.keys();
                        while (keyIterator.hasNext()) {
                            String jsonKey = keyIterator.next();
                            object = jsonObject.opt(jsonKey);
                            if (object instanceof String) {
                                errorMessage += jsonKey + " : " + jsonObject.optString(jsonKey) + "\n";
                            } else if (object instanceof JSONArray) {
                                JSONArray innerArray = jsonObject.optJSONArray(jsonKey);
                                for (int i = 0; i < innerArray.length(); i++) {
                                    if (innerArray.get(i) instanceof String) {
                                        errorMessage += innerArray.optString(i) + "\n";
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (JSONException e) {
                // Array fallback, applying the same one-level nesting rule to each element object.
                try {
                    JSONArray array = new JSONArray(errorMessage);
                    List<JSONObject> jsonObjectList = new ArrayList<>();
                    for (int i = 0; i < array.length(); i++) {
                        jsonObjectList.add(array.getJSONObject(i));
                    }
                    errorMessage = "";
                    if (!jsonObjectList.isEmpty()) {
                        for (JSONObject innerJsonObject : jsonObjectList) {
                            Iterator<String> keys = innerJsonObject.keys();
                            while (keys.hasNext()) {
                                String key = keys.next();
                                Object object = innerJsonObject.opt(key);
                                if (object instanceof String) {
                                    errorMessage += key + " : " + innerJsonObject.optString(key) + "\n";
                                } else if (object instanceof JSONArray) {
                                    JSONArray innerArray = innerJsonObject.optJSONArray(key);
                                    for (int i = 0; i < innerArray.length(); i++) {
                                        if (innerArray.get(i) instanceof String) {
                                            errorMessage += innerArray.optString(i) + "\n";
                                        }
                                    }
                                } else if (object instanceof JSONObject) {
                                    JSONObject jsonObject = innerJsonObject.optJSONObject(key);
                                    Iterator<String> keyIterator = jsonObject.keys();
                                    while (keyIterator.hasNext()) {
                                        String jsonKey = keyIterator.next();
                                        object = jsonObject.opt(jsonKey);
                                        if (object instanceof String) {
                                            errorMessage += jsonKey + " : " + jsonObject.optString(jsonKey) + "\n";
                                        } else if (object instanceof JSONArray) {
                                            JSONArray innerArray = jsonObject.optJSONArray(jsonKey);
                                            for (int i = 0; i < innerArray.length(); i++) {
                                                if (innerArray.get(i) instanceof String) {
                                                    errorMessage += innerArray.optString(i) + "\n";
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                } catch (Exception arrayException) {
                    arrayException.printStackTrace();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }

            builder.setMessage(errorMessage);
            builder
                    .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            // Same finishing check and UI-thread hand-off as the first overload.
            if (!activity.isFinishing()) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            alertDialog = builder.create();
                            alertDialog.show();
                        } catch (WindowManager.BadTokenException badTokenException) {
                            badTokenException.printStackTrace();
                        }
                    }
                });
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Shows a generic "Error" dialog for a call that failed without a response. A DNS lookup
     * failure gets a fixed readable text, and any other throwable shows its own message.
     */
    public static void showThrowableDialogError(Throwable t, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        if (t instanceof UnknownHostException) {
            builder.setMessage(" Unable to resolve host; No address associated with hostname.");
        } else {
            builder.setMessage(t.getMessage());
        }
        builder
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        alertDialog = builder.create();
                        alertDialog.show();
                    } catch (WindowManager.BadTokenException badTokenException) {
                        badTokenException.printStackTrace();
                    }
                }
            });
        }
    }

    /**
     * Shows the caller's text as it is under the "Error" title, with the same finishing check and
     * UI-thread handling as the other methods.
     */
    public static void showMessageDialogError(String message, final Activity activity) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle("Error");
        builder.setMessage(message);
        builder
                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                });
        if (!activity.isFinishing()) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        alertDialog = builder.create();
                        alertDialog.show();
                    } catch (WindowManager.BadTokenException badTokenException) {
                        badTokenException.printStackTrace();
                    }
                }
            });
        }
    }
}
