package com.quavovik.animation;

/**
 * The TypeEvaluator interface allows you to create your own evaluator for an animation.
 * A TypeEvaluator is given the starting and ending values of the property that is being
 * animated, as well as <code>fraction</code>, which is a value between 0 and 1 indicating
 * the elapsed time of the animation. The method should return a modified value that is
 * appropriate for the animated property.
 */
public interface TypeEvaluator<T> {

    /**
     * This function returns the value between the start and end values for the given
     * <code>fraction</code>.
     * t：动画完成度 (当前时间-开始时间) / 间隔时间
     * @param fraction   The fraction from the starting to the ending values
     * @param startValue The start value.
     * @param endValue   The end value.
     * @return The value between the start and end values, given the
     *         <code>fraction</code> parameter.
     */
    public T evaluate( float fraction, T startValue, T endValue);

}
