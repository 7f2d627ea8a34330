/*
 * Gson target for a profile reply: errcode plus a Member under data, read through BaseResponse.
 */
package cn.evledor.gongyi.app.model.response;

import cn.evledor.gongyi.app.model.Member;

/**
 * Response of another user's profile.
 */
public class UserInfoResponse implements BaseResponse<Member> {

    private int errcode;
    private Member data;

    @Override
    public int getErrcode() {
        return errcode;
    }

    @Override
    public Member getData() {
        return data;
    }
}
