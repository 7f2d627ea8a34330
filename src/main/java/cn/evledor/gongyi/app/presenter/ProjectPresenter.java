/*
 * Declares no methods, so any class can implement it without adding behavior.
 */
package cn.evledor.gongyi.app.presenter;

public interface ProjectPresenter {

}
