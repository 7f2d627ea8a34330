package cn.evledor.gongyi.app.view;

public interface WelfareView {

}
