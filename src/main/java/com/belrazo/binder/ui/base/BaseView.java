package com.belrazo.binder.ui.base;

/**
 * BasePresenter calls these only while a view is attached.
 */
public interface BaseView {

    /**
     * 显示进度条。
     */
    void showProgress();

    /**
     * 隐藏进度条。
     */
    void hideProgress();

    /**
     * 显示错误提示
     *
     * @param errorMsg 错误描述
     */
    void showError(String errorMsg);


}
