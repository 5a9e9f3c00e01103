package com.gh.platform.view;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.gh.core.GHApplication;
import com.gh.core.GHData;
import com.gh.platform.action.GHAction;
import com.gh.platform.util.GHToast;

import java.lang.reflect.Field;
import java.util.Observable;
import java.util.Observer;

/**
 * Base of the SDK's screens. onCreate sets the layout named after the class (TestActivity:
 * test_activity) when there is one, assigns each View field the view whose id has the field's
 * name, creates each GHAction field with this screen as its object activity and observer, then
 * calls bindListener and init. Action results come to requestSuccess and requestFail; each of
 * these does nothing unless a screen overrides it.
 */
public class GHBaseActivity extends Activity implements View.OnClickListener, Observer {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (isAddActivity()) {
            GHApplication.getInstance().addActivity(this);
        }
        String layoutName = getClass().getSimpleName().replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
        int layout = getResources().getIdentifier(layoutName, "layout", getPackageName());
        if (layout != 0) {
            setContentView(layout);
        }
        bindFields();
        bindListener();
        init();
    }

    private void bindFields() {
        for (Class<?> c = getClass(); c != GHBaseActivity.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                try {
                    Object value = null;
                    if (View.class.isAssignableFrom(field.getType())) {
                        int id = getResources().getIdentifier(field.getName(), "id", getPackageName());
                        value = id == 0 ? null : findViewById(id);
                    } else if (GHAction.class.isAssignableFrom(field.getType())) {
                        GHAction action = (GHAction) field.getType().getConstructor(Context.class).newInstance(this);
                        action.setContext(this);
                        action.setObjectActivity(this);
                        action.addObserver(this);
                        value = action;
                    }
                    if (value != null) {
                        field.setAccessible(true);
                        field.set(this, value);
                    }
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
        }
    }

    @Override
    protected void onDestroy() {
        GHApplication.getInstance().removeActivity(this);
        super.onDestroy();
    }

    @Override
    public void update(Observable o, Object arg) {
        GHData data = (GHData) arg;
        if (data.isSuccess()) {
            requestSuccess(data);
        } else {
            requestFail(data);
        }
    }

    public void requestSuccess(GHData data) {
    }

    public void requestFail(GHData data) {
    }

    public void init() {
    }

    public void bindListener() {
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Whether GHApplication keeps this screen, to close it with the SDK.
     */
    public boolean isAddActivity() {
        return true;
    }

    public Activity getActivity() {
        return this;
    }

    public void setOnClick(View... views) {
        for (View view : views) {
            if (view != null) {
                view.setOnClickListener(this);
            }
        }
    }

    /**
     * A tip "message code:N" whose button closes the screen.
     */
    public void showParamsError(String message, int code) {
        new GHTip(this).setMessageStr(message + " code:" + code).setOnSingleListener("gh_confirm", new GHTip.SingleListener() {
            @Override
            public void onPositive() {
                finish();
            }
        }).show();
    }

    public void showToast(String resName) {
        GHToast.showToast(this, resName);
    }

    public void showToastForStr(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }
}
