/*
 * Holds the app-wide server connection: an OkHttp client with a cookie jar, a Retrofit instance
 * with a lenient Jackson converter, the WebService built from them, the logged-in User, and the
 * device array that CommandStore searches. Callers obtain the service through getServiceAsync,
 * which logs in once and queues callers until the session request answers; each queued callback
 * then gets onServiceReady or onFailure, and the queue is cleared. registerUser and sendCommand
 * each build their own client for the same host and port and overwrite the shared client and
 * retrofit fields.
 */
package sss.com.traccar808app.model;

import android.support.multidex.MultiDexApplication;
import android.util.Log;
import android.widget.Toast;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import io.swagger.client.model.Command;
import io.swagger.client.model.Device;
import io.swagger.client.model.User;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.JavaNetCookieJar;
import okhttp3.OkHttpClient;

import retrofit2.Call;
import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.jackson.JacksonConverterFactory;

import sss.com.traccar808app.activities.ActivityUtil;
import sss.com.traccar808app.persistance.AppPreferencesManager;

public class MainApplication extends MultiDexApplication {

    public static final String TAG = MainApplication.class.getName();
    public interface GetServiceCallback {
        /**
         * Called if the WebService is ready to be used.
         */
        void onServiceReady(OkHttpClient client, Retrofit retrofit, WebService service);

        /**
         * Called in case of unrecoverable failure situations such as failing to create the session.
         * @return {@code true} to indicate that the error was handled and that {@link WebServiceCallback#onFailure(Call, Throwable)}
         *          should not be called.
         */
        boolean onFailure();
    }

    /**
     * Assigned only when a login succeeds, so a non-null value means a ready session.
     */
    private WebService service;
    private User user;
    /**
     * Callers waiting on a login; a non-empty list means a session request is already running,
     * which stops getServiceAsync from starting a second one.
     */
    private final List<GetServiceCallback> callbacks = new LinkedList<>();
    private Retrofit retrofit;
    private OkHttpClient client;

    /**
     * Null until set_DevicesPets is called, and the CommandStore lookups treat null as having no
     * devices.
     */
    private Device[] m_DevicesPets;

    private void initService() {
        String strURL = "http://"+ AppPreferencesManager.GetPrefServerIP(this) +":"+AppPreferencesManager.GetPrefServerPort(this);
        String strEMail = AppPreferencesManager.GetPrefEmail(this);
        String strPassword = AppPreferencesManager.GetPrefEmailPassword(this);

        CookieManager cookieManager = new CookieManager();
        // ACCEPT_ALL keeps the cookie returned by addSession, so later calls on this client send
        // it back.
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        // In OkHttp a read timeout of 0 means no read timeout, so a request may wait indefinitely
        // for data.
        client = new OkHttpClient.Builder().
                readTimeout(0, TimeUnit.SECONDS).
                retryOnConnectionFailure(true).
                cookieJar(new JavaNetCookieJar(cookieManager)).
                addInterceptor(new HeaderInterceptor( )).
                build();
        try {
            ObjectMapper mapper = new ObjectMapper();
            // Unknown JSON properties are ignored instead of failing deserialization.
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            retrofit = new Retrofit.Builder().
                    client(client).
                    baseUrl(strURL).
                    addConverterFactory(JacksonConverterFactory.create(mapper)).
                    build();

        } catch (final IllegalArgumentException e) {
            // Every waiting callback is told of the failure and the queue is emptied before the
            // exception is rethrown.
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
            for (GetServiceCallback it : callbacks) {
                it.onFailure();
            }
            callbacks.clear();
            throw e;
        }

        // This local variable shadows the field; the field is set only in onSuccess.
        final WebService service = retrofit.create(WebService.class);
        service.addSession(strEMail, strPassword).enqueue(new WebServiceCallback<User>(this) {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                boolean handled = false;
                for (GetServiceCallback it : callbacks) {
                    // Every callback is called, but handled keeps only the last one's answer; with
                    // an empty list it stays false, so the default failure handling runs.
                    handled = it.onFailure();
                }
                callbacks.clear();

                if (!handled) {
                    super.onFailure(call, t);
                }
            }

            @Override
            public void onSuccess(Response<User> response) {
                // The service is published before callbacks are notified, so they and any later
                // getServiceAsync call see it as ready.
                MainApplication.this.service = service;
                user = response.body();
                for (GetServiceCallback it : callbacks) {
                    it.onServiceReady(client, retrofit, service);
                }
                callbacks.clear();
            }
        });
    }

    public WebService getService() {
        return service;
    }

    /**
     * Answers at once when a session exists. Otherwise the first waiting caller starts
     * initService, and every caller, including that one, is queued until the login answers. If
     * initService throws, this callback is not queued.
     */
    public void getServiceAsync(GetServiceCallback callback) {
        if (service != null) {
            callback.onServiceReady(client, retrofit, service);
        } else {
            if (callbacks.isEmpty()) {
                initService();
            }
            callbacks.add(callback);
        }
    }

    public User getUserEntity() {
        return user;
    }

    public Device[] get_DevicesPets() {
        return m_DevicesPets;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Sends a create-user request on a fresh client and reports the outcome only by toast. It
     * replaces the shared client and retrofit fields but leaves service and user unchanged.
     */
    public void registerUser( User userData)
    {
        String strURL = "http://"+ AppPreferencesManager.GetPrefServerIP(this) +":"+AppPreferencesManager.GetPrefServerPort(this);

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        final OkHttpClient clientLoc = new OkHttpClient.Builder().
                readTimeout(0,TimeUnit.MILLISECONDS).
                cookieJar(new JavaNetCookieJar(cookieManager)).
                addInterceptor(new HeaderInterceptor( )).
                build();

        client = clientLoc;
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            retrofit = new Retrofit.Builder().
                    client(clientLoc ).
                    baseUrl(strURL).
                    addConverterFactory(JacksonConverterFactory.create(mapper)).
                    build();

        } catch (final IllegalArgumentException e)
        {
            Log.e(TAG,e.toString());
            for (GetServiceCallback it : callbacks)
            {
                it.onFailure();
            }
            callbacks.clear();
            throw e;
        }

        final WebService serviceLoc = retrofit.create(WebService.class);

        serviceLoc.createUser(userData).enqueue(new WebServiceCallback<User>(getBaseContext()) {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                ActivityUtil.MakeToast( "User creation failed" , getBaseContext());
            }

            @Override
            public void onSuccess(Response<User> response) {
                ActivityUtil.MakeToast("User added successfully" , getBaseContext());
            }
        });
    }

    /**
     * Only service and user are cleared, so the next getServiceAsync call sees no session and logs
     * in again.
     */
    public void removeService() {
        service = null;
        user = null;
    }

    /**
     * Logs in again on a new client and publishes that session to waiting callbacks just as
     * initService does, then sends the command; strCmd appears only in the result toasts.
     */
    public void sendCommand( Command command,String strCmd)
    {
        String strURL = "http://"+ AppPreferencesManager.GetPrefServerIP(this) +":"+AppPreferencesManager.GetPrefServerPort(this);

        CookieManager cookieManager = new CookieManager();
        cookieManager.setCookiePolicy(CookiePolicy.ACCEPT_ALL);

        final OkHttpClient clientLoc = new OkHttpClient.Builder().
                readTimeout(0,TimeUnit.MILLISECONDS).
                cookieJar(new JavaNetCookieJar(cookieManager)).
                addInterceptor(new HeaderInterceptor( )).
                build();

        client = clientLoc;
        try
        {
            ObjectMapper mapper = new ObjectMapper();
            mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
            retrofit = new Retrofit.Builder().
                    client(clientLoc ).
                    baseUrl(strURL).
                    addConverterFactory(JacksonConverterFactory.create(mapper)).
                    build();

        } catch (final IllegalArgumentException e) {
            Log.e(TAG,e.toString());
            for (GetServiceCallback it : callbacks) {
                it.onFailure();
            }
            callbacks.clear();
            throw e;
        }

        final WebService serviceLoc = retrofit.create(WebService.class);

        String strEMail = AppPreferencesManager.GetPrefEmail(this);
        String strPassword = AppPreferencesManager.GetPrefEmailPassword(this);

        serviceLoc.addSession(strEMail, strPassword).enqueue(new WebServiceCallback<User>(this) {
            @Override
            public void onFailure(Call<User> call, Throwable t) {
                boolean handled = false;
                for (GetServiceCallback it : callbacks) {
                    handled = it.onFailure();
                }
                callbacks.clear();

                if (!handled) {
                    super.onFailure(call, t);
                }
            }

            @Override
            public void onSuccess(Response<User> response) {
                MainApplication.this.service = serviceLoc;
                user = response.body();
                for (GetServiceCallback it : callbacks) {
                    it.onServiceReady(client, retrofit, serviceLoc);
                }
                callbacks.clear();


                // The command is sent only after a successful login, so a failed login produces no
                // send attempt and no command toast.
                serviceLoc.sendCommand(command).enqueue(new WebServiceCallback<Command>(getBaseContext()) {
                    @Override
                    public void onFailure(Call<Command> call, Throwable t)
                    {
                        Log.e(TAG,t.toString());

                        // Logs the request body's toString next to the error.
                        String strCommand = call.request().body().toString();
                        Log.e(TAG,strCommand);

                        ActivityUtil.MakeToast( "There was a problem sending command."  +
                                                "\n" + strCmd +
                                                "\n" +"*Either device is offline or " +
                                                "\n" + "*The device does not support the command." , getBaseContext());
                    }

                    @Override
                    public void onSuccess(Response<Command> response) {
                        ActivityUtil.MakeToast("Command sent successfully." + "\n" + strCmd, getBaseContext());
                    }
                });
            }
        });
    }

    /**
     * The array is stored by reference, and CommandStore reads it for IMEI lookups.
     */
    public void set_DevicesPets(Device[] _DevicesPets) {
        this.m_DevicesPets = _DevicesPets;
    }
}
