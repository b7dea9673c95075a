package functions;

import io.reactivex.functions.Consumer;

/** An Rx consumer of results. */
public interface ResultConsumer<T> extends Consumer<T> {
}
