package app.util;

/**
 * 如果两个Task都是ExclusiveTask的话，排队的时候后面一个会覆盖前面一个
 */
public abstract class ExclusiveTask extends ActivityTask {
}
