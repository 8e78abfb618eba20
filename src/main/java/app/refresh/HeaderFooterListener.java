package app.refresh;

/** The refresh and load-more callbacks that MultiPurposeListener takes over. */
public interface HeaderFooterListener extends OnRefreshListener, OnLoadMoreListener {
}
