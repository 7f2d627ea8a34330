/*
 * Gson target for the banner list, where getData returns Gson's list directly, or null if the
 * reply has no data key.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.Banner;

import java.util.List;

/**
 * Response of the welfare banner list.
 */
public class WelfareBannerResponse implements BaseResponse<List<Banner>> {

    private int errcode;
    private List<Banner> data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public List<Banner> getData() {
        return data;
    }
}
