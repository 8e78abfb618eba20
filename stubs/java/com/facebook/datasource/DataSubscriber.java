// Stands in for Fresco's DataSubscriber (com.facebook.fresco): told when a DataSource has a result or failed.
package com.facebook.datasource;

public interface DataSubscriber<T> {

    void onNewResult(DataSource<T> dataSource);

    void onFailure(DataSource<T> dataSource);
}
