/*
 * Feedback subtype that adds no members and has only a no-argument constructor.
 */
package cn.drabevex.android.feedback;

/**
 * 反馈实体
 */
public class FeedbackReply extends Feedback{
    public FeedbackReply(){}
}
