package calrevik.adapter.impl;

/**
 * The ADK wrapper creator the allocator tries first. The ADK wrapper kinds are the bundle entry classes,
 * created as the basic creator does; it keeps its own record of the wrappers it created.
 */
public class WrapperCreatorImpl extends calrevik.wrapper.WrapperCreatorImpl {
}
