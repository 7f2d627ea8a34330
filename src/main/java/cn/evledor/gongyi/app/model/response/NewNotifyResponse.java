/*
 * Gson target for the notification list, where data is a List of NewNotify and stays null if the
 * reply lacks data.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.NewNotify;

import java.util.List;

/**
 * Answer of tweets/notifications as Gson reads it.
 */
public class NewNotifyResponse implements BaseResponse<List<NewNotify>> {

    private int errcode;
    private List<NewNotify> data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public List<NewNotify> getData() {
        return data;
    }
}
