package sss.com.traccar808app.model;

import android.content.Context;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import sss.com.traccar808app.activities.ActivityUtil;

/**
 * A successful response goes to onSuccess; any other, and any failure of the call, to onFailure,
 * which by default tells the user the error.
 */
public abstract class WebServiceCallback<T> implements Callback<T> {

    private final Context context;

    public WebServiceCallback(Context context) {
        this.context = context;
    }

    public abstract void onSuccess(Response<T> response);

    @Override
    public void onResponse(Call<T> call, Response<T> response) {
        if (response.isSuccessful()) {
            onSuccess(response);
        } else {
            onFailure(call, new ServiceException(response.code() + " " + response.message()));
        }
    }

    @Override
    public void onFailure(Call<T> call, Throwable t) {
        ActivityUtil.MakeToast(t.getMessage() != null ? t.getMessage() : t.toString(), context);
    }
}
