package com.sellalia.common.network.pagebuilder;

/**
 * What a Content is linked back to (Content.extras): the page module that lists it. Its position in
 * that module is kept in Content.extrasState.
 */
public interface ContentExtras {
}
