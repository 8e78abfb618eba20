// Stands in for Fresco's DataSource (com.facebook.fresco): the result of one image fetch, delivered to subscribers.
package com.facebook.datasource;

import java.util.concurrent.Executor;

public interface DataSource<T> {

    T getResult();

    boolean isFinished();

    Throwable getFailureCause();

    boolean close();

    void subscribe(DataSubscriber<T> dataSubscriber, Executor executor);
}
