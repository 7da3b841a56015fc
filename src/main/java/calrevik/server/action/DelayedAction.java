package calrevik.server.action;

/**
 * Class holding one delayed action with its due time.
 * <p>
 * This class is package private and only used with ActionTimer.
 *
 */
class DelayedAction {
    long dueTime ;
    Action action ;
    final ActionTimer timer ;

    /**
     * A new entry starts with dueTime 0 and no action until the timer fills them in.
     */
    DelayedAction (ActionTimer timer) {
        this.timer = timer ;
        this.dueTime = 0 ;
        this.action = null ;
    }
}
