package com.privonor.android.mobile;

import androidx.annotation.AnyThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import org.jetbrains.annotations.Contract;

/**
 * Утилиты для работы с {@link CompletableFuture}.
 */
final class FutureUtils {
  // Для оптимизации создаем два инстанса вместо того чтобы каждый раз аллоцировать новый.

  /**
   * Завершенный {@link CompletableFuture} со значением {@code true}.
   */
  @NonNull private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_TRUE = CompletableFuture.completedFuture(true);

  /**
   * Завершенный {@link CompletableFuture} со значением {@code false}.
   */
  @NonNull private static final CompletableFuture<Boolean> COMPLETABLE_FUTURE_FALSE = CompletableFuture.completedFuture(false);

  /**
   * Если {@code xb} содержит список {@code bs} и {@code xob} содержит значение {@code b},
   * то результат содержит {@code bs ⧺ {b}}, иначе первое встреченное левое значение.
   *
   * @param xb        Либо список {@code bs} либо левое значение.
   * @param xob       Либо значение {@code b} либо левое значение.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип значений в списке.
   * @return          {@link CompletableFuture} с дополненным списком или левым значением.
   * @see ListUtils#append
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, List<B>>> append(@NonNull CompletableFuture<Either<A, List<B>>> xb,
                                                                    @NonNull CompletableFuture<Either<A, B>> xob,
                                                                    @Nullable ExecutorService executor) {
    // xob is read only when xb holds Right, so xb's Left wins over xob's. In that case an
    // exceptional completion of xob is ignored. Both futures may already be running; this only
    // orders the reading of their results.
    return flatMapRight(xb, bs -> mapRight(xob, b -> ListUtils.append(bs, b), executor), executor);
  }

  /**
   * Завершить {@link CompletableFuture} ошибкой с текстом.
   *
   * @param cf        {@link CompletableFuture} в который нужно положить {@link Either#left(Object)} с {@link Error}.
   * @param message   {@link String} ошибки.
   * @param <B>       Тип правого значения {@link Either}.
   */
  public static <B> void completeAsError(@NonNull CompletableFuture<Either<Error, B>> cf,
                                         @NonNull String message) {
    // Delegates to completeAsLeft, so an already completed cf keeps its value.
    completeAsLeft(cf, Error.forMessage(message));
  }

  /**
   * Завершить {@link CompletableFuture} ошибкой с текстом и {@link Throwable}.
   *
   * @param cf          {@link CompletableFuture} в который нужно положить {@link Either#left(Object)} с {@link Error}.
   * @param message     {@link String} ошибки.
   * @param exception   {@link Throwable}, из которого создается {@link Error}.
   * @param <B>         Тип правого значения {@link Either}.
   */
  public static <B> void completeAsError(@NonNull CompletableFuture<Either<Error, B>> cf,
                                         @NonNull String message,
                                         @Nullable Throwable exception) {
    // Delegates to completeAsLeft, so an already completed cf keeps its value.
    completeAsLeft(cf, Error.forThrowable(message, exception));
  }

  /**
   * Завершить {@link CompletableFuture} упаковав значение в {@link Either#left(Object)}.
   *
   * @param cf    {@link CompletableFuture} в который нужно положить {@link Either#left(Object)} с {@code value}.
   * @param value Значение типа {@code L} которое нужно положить в {@code cf}.
   * @param <L>   Тип левого значения {@link Either}.
   * @param <R>   Тип правого значения {@link Either}.
   */
  public static <L, R> void completeAsLeft(@NonNull CompletableFuture<Either<L, R>> cf,
                                           @NonNull L value) {
    // complete() is ignored when cf is already completed, and its boolean result is dropped. A
    // second completion therefore has no visible effect, and the first value stays.
    cf.complete(Either.left(value));
  }

  /**
   * Завершить {@link CompletableFuture} упаковав значение в {@link Either#right(Object)}.
   *
   * @param cf    {@link CompletableFuture} в который нужно положить {@link Either#right(Object)} с {@code value}.
   * @param value Значение типа {@code R} которое нужно положить в {@code cf}.
   * @param <L>   Тип левого значения {@link Either}.
   * @param <R>   Тип правого значения {@link Either}.
   */
  public static <L, R> void completeAsRight(@NonNull CompletableFuture<Either<L, R>> cf,
                                            @NonNull R value) {
    // The same first-completion-wins rule as completeAsLeft applies.
    cf.complete(Either.right(value));
  }

  /**
   * Аналогично {@link CompletableFuture#completedFuture(Object)}, но с захваченным аргументом
   * для оптимизации.
   *
   * @return Завершенный {@link CompletableFuture} со значением {@code false}.
   * @see CompletableFuture#completedFuture(Object)
   */
  @NonNull
  public static CompletableFuture<Boolean> completedAsFalse() {
    // The same completed instance is returned on every call. It must never be passed to
    // obtrudeValue or obtrudeException, which would change it for every holder; complete() on it
    // has no effect.
    return COMPLETABLE_FUTURE_FALSE;
  }

  /**
   * Аналогично {@link CompletableFuture#completedFuture(Object)}, но с возвратом через {@link Either#left(Object)}.
   *
   * @param value Значение типа {@code L} который нужно упаковать в завершенный {@link CompletableFuture}.
   * @param <L>   Тип левого значения {@link Either}.
   * @param <R>   Тип правого значения {@link Either}.
   * @return      Завершенный {@link CompletableFuture} с {@link Either#left(Object)}.
   */
  @Contract(pure = true, value = "_ -> new")
  @NonNull
  public static <L, R> CompletableFuture<Either<L, R>> completedAsLeft(@NonNull L value) {
    // A new future is created on each call, so completing or obtruding it affects only this
    // caller.
    return CompletableFuture.completedFuture(Either.left(value));
  }

  /**
   * Аналогично {@link CompletableFuture#completedFuture(Object)}, но с возвратом через {@link Either#right(Object)}.
   *
   * @param value Значение типа {@code R} который нужно упаковать в завершенный {@link CompletableFuture}.
   * @param <L>   Тип левого значения {@link Either}.
   * @param <R>   Тип правого значения {@link Either}.
   * @return      Завершенный {@link CompletableFuture} с {@link Either#right(Object)}.
   */
  @Contract(pure = true, value = "_ -> new")
  @NonNull
  public static <L, R> CompletableFuture<Either<L, R>> completedAsRight(@NonNull R value) {
    // A new future is created on each call, as in completedAsLeft.
    return CompletableFuture.completedFuture(Either.right(value));
  }

  /**
   * Аналогично {@link CompletableFuture#completedFuture(Object)}, но с захваченным аргументом
   * для оптимизации.
   *
   * @return Завершенный {@link CompletableFuture} со значением {@code true}.
   * @see CompletableFuture#completedFuture(Object)
   */
  @NonNull
  public static CompletableFuture<Boolean> completedAsTrue() {
    // The same shared-instance rule as completedAsFalse applies.
    return COMPLETABLE_FUTURE_TRUE;
  }

  /**
   * Объединение двух списков из {@link Either#right(Object)}.
   *
   * @param xb1       Либо список {@code bs1} либо левое значение.
   * @param xb2       Либо список {@code bs2} либо левое значение.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип значений в списке.
   * @return          {@link CompletableFuture} с {@code bs1 ⧺ bs2} или с левым значением
   *                  первого или второго {@link CompletableFuture}.
   *
   * @see ListUtils#concat
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, List<B>>> concat(@NonNull CompletableFuture<Either<A, List<B>>> xb1,
                                                                    @NonNull CompletableFuture<Either<A, List<B>>> xb2,
                                                                    @Nullable ExecutorService executor) {
    // Same ordering rule as append: xb2 is read only after xb1 holds Right, and bs precedes bs2 in
    // the result.
    return flatMapRight(xb1, bs -> mapRight(xb2, bs2 -> ListUtils.concat(bs, bs2), executor), executor);
  }

  /**
   * Заменяет левое значение на {@link Either#leftUnit()}.
   *
   * @param xab       Либо значение {@code A} либо значение {@code B}.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   * @return          {@link CompletableFuture} без левого значения.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<Void, B>> dropLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                   @Nullable ExecutorService executor) {
    // Left contents are discarded and replaced by the Void unit value; a Right passes through
    // unchanged.
    return map(xab, eab -> eab.flatMapLeft($ -> Either.leftUnit()), executor);
  }

  /**
   * Заменяет правое значение на {@link Either#rightUnit()}.
   *
   * @param xab       Либо значение {@code A} либо значение {@code B}.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   * @return          {@link CompletableFuture} без правого значения.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, Void>> dropRight(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                    @Nullable ExecutorService executor) {
    // Right contents are discarded and replaced by the Void unit value; a Left passes through
    // unchanged.
    return map(xab, eab -> eab.flatMapRight($ -> Either.rightUnit()), executor);
  }

  /**
   * Композиция {@code xu} с функцией, возвращающей {@link CompletableFuture}.
   *
   * @param xu        {@link CompletableFuture} для композиции.
   * @param composer  Функция преобразования.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <T>       Тип значения в {@code xu}.
   * @param <U>       Тип значения в результате.
   * @return          {@link CompletableFuture} с результатом композиции.
   *
   * @see CompletableFuture#thenComposeAsync(Function)
   */
  @NonNull
  public static <T, U> CompletableFuture<U> flatMap(@NonNull CompletableFuture<T> xu,
                                                          @NonNull Function<T, CompletableFuture<U>> composer,
                                                          @Nullable ExecutorService executor) {
    // With a null executor, composer runs on CompletableFuture's default asynchronous executor,
    // never synchronously on the completing thread. If xu completes exceptionally, composer is
    // skipped and the result completes exceptionally with a CompletionException.
    return executor != null
        ? xu.thenComposeAsync(composer, executor)
        : xu.thenComposeAsync(composer);
  }

  /**
   * Аналог {@link Either#flatMapLeft(Function)}, но для {@link CompletableFuture}.
   *
   * @param xab           {@link CompletableFuture}, левое значение которого передается в {@code leftMapper},
   *                      а правое упаковывается в {@link FutureUtils#completedAsRight(Object)}.
   * @param leftMapper    {@link Function} возвращающая другой {@link CompletableFuture}.
   * @param executor      {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>           Тип левого значения {@link Either}.
   * @param <B>           Тип правого значения {@link Either}.
   * @param <A1>          Тип нового левого значения.
   * @return              {@link CompletableFuture} с результатом композиции.
   *
   * @see Either#flatMapLeft(Function)
   */
  @NonNull
  public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                        @NonNull Function<A, CompletableFuture<Either<A1, B>>> leftMapper,
                                                                        @Nullable ExecutorService executor) {
    // A Right is rewrapped in a new completed future, so it still passes through one async hop.
    // leftMapper must return a non-null future; a null return completes the result exceptionally
    // with NullPointerException.
    return flatMap(xab, eab -> eab.fold(leftMapper, FutureUtils::completedAsRight), executor);
  }

  /**
   * То же что {@link FutureUtils#flatMapLeft(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   */
  @NonNull
  public static <A, B, A1> CompletableFuture<Either<A1, B>> flatMapLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                        @NonNull Function<A, CompletableFuture<Either<A1, B>>> leftMapper) {
    // A null executor selects CompletableFuture's default async executor. The other executor-less
    // overloads rely on the same rule.
    return flatMapLeft(xab, leftMapper, null);
  }

  /**
   * Аналог {@link Either#flatMapRight(Function)}, но для {@link CompletableFuture}.
   *
   * @param xz            {@link CompletableFuture}, правое значение которого передается в {@code rightMapper},
   *                      а левое упаковывается в {@link FutureUtils#completedAsLeft(Object)}.
   * @param rightMapper   {@link Function} возвращающая другой {@link CompletableFuture}.
   * @param executor      {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>           Тип левого значения {@link Either}.
   * @param <B>           Тип правого значения {@link Either}.
   * @param <B1>          Тип нового правого значения.
   * @return              {@link CompletableFuture} с результатом композиции.
   *
   * @see Either#flatMapRight(Function)
   */
  @NonNull
  public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(@NonNull CompletableFuture<Either<A, B>> xz,
                                                                         @NonNull Function<B, CompletableFuture<Either<A, B1>>> rightMapper,
                                                                         @Nullable ExecutorService executor) {
    // This mirrors flatMapLeft: a Left is rewrapped in a new completed future, and rightMapper is
    // not called. A null future from rightMapper completes the result exceptionally.
    return flatMap(xz, eab -> eab.fold(FutureUtils::completedAsLeft, rightMapper), executor);
  }

  /**
   * То же что {@link FutureUtils#flatMapRight(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   */
  @NonNull
  public static <A, B, B1> CompletableFuture<Either<A, B1>> flatMapRight(@NonNull CompletableFuture<Either<A, B>> xz,
                                                                         @NonNull Function<B, CompletableFuture<Either<A, B1>>> rightMapper) {
    return flatMapRight(xz, rightMapper, null);
  }

  /**
   * Композиция для {@link CompletableFuture} с {@link Optional}: пустой {@link Optional} дает
   * {@link Optional#empty()}, иначе значение передается в {@code mapper}.
   *
   * @param xt          {@link CompletableFuture}, значение которого будет использовано в {@code mapper}.
   * @param mapper      {@link Function} с вычислениями.
   * @param executor    {@link ExecutorService} для вычислений или {@code null}.
   * @param <T>         Тип значения в {@code xt}.
   * @param <U>         Тип значения в результате.
   * @return            {@link CompletableFuture} с {@link Optional} результата.
   *
   * @see OptionalUtils#fold
   */
  @NonNull
  public static <T, U> CompletableFuture<Optional<U>> flatMapT(@NonNull CompletableFuture<Optional<T>> xt,
                                                               @NonNull Function<T, CompletableFuture<Optional<U>>> mapper,
                                                               @Nullable ExecutorService executor) {
    // For an empty input, mapper is not called, and the result is a new completed future holding
    // Optional.empty().
    return flatMap(xt, ot -> OptionalUtils.fold(ot, mapper, () -> CompletableFuture.completedFuture(Optional.empty())), executor);
  }

  /**
   * То же что {@link FutureUtils#flatMapT(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   */
  @NonNull
  public static <T, U> CompletableFuture<Optional<U>> flatMapT(@NonNull CompletableFuture<Optional<T>> xt,
                                                               @NonNull Function<T, CompletableFuture<Optional<U>>> mapper) {
    return flatMapT(xt, mapper, null);
  }

  /**
   * Аналог {@link Either#fold(Function, Function)}, но для {@link CompletableFuture}.
   *
   * @param xab       Либо значение {@code A} либо значение {@code B}.
   * @param ifL1      {@link Function} для {@link Either#left(Object)}.
   * @param ifR1      {@link Function} для {@link Either#right(Object)}.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   * @param <U>       Тип, возвращаемый {@code ifL1} и {@code ifR1}.
   * @return          {@link CompletableFuture} с результатом одной из функций.
   *
   * @see Either#fold(Function, Function)
   */
  public static <A, B, U> CompletableFuture<U> fold(@NonNull CompletableFuture<Either<A, B>> xab,
                                                    @NonNull Function<A, ? extends U> ifL1,
                                                    @NonNull Function<B, ? extends U> ifR1,
                                                    @Nullable ExecutorService executor) {
    // An exception thrown by ifL1 or ifR1 completes the returned future exceptionally instead of
    // reaching the caller.
    return map(xab, eab -> eab.fold(ifL1, ifR1), executor);
  }

  /**
   * То же что {@link FutureUtils#fold(CompletableFuture, Function, Function, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xab   Либо значение {@code A} либо значение {@code B}.
   * @param ifL1  {@link Function} для {@link Either#left(Object)}.
   * @param ifR1  {@link Function} для {@link Either#right(Object)}.
   * @param <A>   Тип левого значения {@link Either}.
   * @param <B>   Тип правого значения {@link Either}.
   * @param <U>   Тип, возвращаемый {@code ifL1} и {@code ifR1}.
   * @return      {@link CompletableFuture} с результатом одной из функций.
   *
   * @see Either#fold(Function, Function)
   */
  public static <A, B, U> CompletableFuture<U> fold(@NonNull CompletableFuture<Either<A, B>> xab,
                                                    @NonNull Function<A, ? extends U> ifL1,
                                                    @NonNull Function<B, ? extends U> ifR1) {
    return fold(xab, ifL1, ifR1, null);
  }

  /**
   * Вызвать {@code onResult}, когда {@link CompletableFuture} завершен.
   *
   * @param cf        {@link CompletableFuture} с которым нужно работать.
   * @param onResult  {@link Consumer} для значения.
   * @param executor  {@link ExecutorService} в котором нужно производить вычисления или {@code null}.
   * @param <T>       Тип значения.
   */
  public static <T> void ifCompleted(@NonNull CompletableFuture<T> cf,
                                     @NonNull Consumer<? super T> onResult,
                                     @Nullable ExecutorService executor) {
    // The stage returned by thenAcceptAsync is discarded, so callers cannot wait for onResult or
    // see what it throws. If cf completes exceptionally, onResult is never called and nothing is
    // reported.
    if (executor != null) {
      cf.thenAcceptAsync(onResult, executor);
    } else {
      cf.thenAcceptAsync(onResult);
    }
  }

  /**
   * Вызвать {@code onLeft} для левого значения, когда {@link CompletableFuture} завершен.
   *
   * @param xab       {@link CompletableFuture}, который необходимо обработать {@code onLeft}.
   * @param onLeft    {@link Consumer} для {@link Either#left(Object)}.
   * @param executor  {@link ExecutorService} на котором будет выполнятся {@code onLeft}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   */
  public static <A, B> void ifLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                   @NonNull Consumer<? super A> onLeft,
                                   @Nullable ExecutorService executor) {
    // Same rules as ifCompleted: nothing runs for a Right value, and the stage, together with any
    // exception from onLeft, is discarded.
    if (executor != null) {
      xab.thenAcceptAsync(eab -> eab.ifLeft(onLeft), executor);
    } else {
      xab.thenAcceptAsync(eab -> eab.ifLeft(onLeft));
    }

  }

  /**
   * То же что {@link FutureUtils#ifLeft(CompletableFuture, Consumer, ExecutorService)} без {@link ExecutorService}.
   */
  public static <A, B> void ifLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                   @NonNull Consumer<? super A> onLeft) {
    ifLeft(xab, onLeft, null);
  }

  /**
   * Вызвать {@code onRight} для правого значения, когда {@link CompletableFuture} завершен.
   *
   * @param xab       {@link CompletableFuture}, который необходимо обработать {@code onRight}.
   * @param onRight   {@link Consumer} для {@link Either#right(Object)}.
   * @param executor  {@link ExecutorService} на котором будет выполнятся {@code onRight}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   */
  public static <A, B> void ifRight(@NonNull CompletableFuture<Either<A, B>> xab,
                                    @NonNull Consumer<? super B> onRight,
                                    @Nullable ExecutorService executor) {
    // Same rules as ifCompleted: nothing runs for a Left value, and the stage, together with any
    // exception from onRight, is discarded.
    if (executor != null) {
      xab.thenAcceptAsync(eab -> eab.ifRight(onRight), executor);
    } else {
      xab.thenAcceptAsync(eab -> eab.ifRight(onRight));
    }
  }

  /**
   * То же что {@link FutureUtils#ifRight(CompletableFuture, Consumer, ExecutorService)} без {@link ExecutorService}.
   */
  public static <A, B> void ifRight(@NonNull CompletableFuture<Either<A, B>> xab,
                                    @NonNull Consumer<? super B> onRight) {
    ifRight(xab, onRight, null);
  }

  /**
   * Собирает правые значения двух {@link CompletableFuture} в {@link List}.
   *
   * @param xb1       {@link CompletableFuture} из которого будет браться первое значение.
   * @param xb2       {@link CompletableFuture} из которого будет браться второе значение.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   * @return          {@link CompletableFuture} со списком из значений {@code xb1} и {@code xb2},
   *                  если ни один из них не содержал {@link Either#left(Object)}.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, List<B>>> join(@NonNull CompletableFuture<Either<A, B>> xb1,
                                                                  @NonNull CompletableFuture<Either<A, B>> xb2,
                                                                  @Nullable ExecutorService executor) {
    // xb2 is read only after xb1 holds Right, so xb1's Left takes precedence over xb2's. When xb1
    // is Left, an exceptional completion of xb2 is ignored. List.of builds an unmodifiable list
    // and throws NullPointerException on a null value, which completes the result exceptionally.
    return flatMapRight(xb1, b -> mapRight(xb2, b2 -> List.of(b, b2), executor), executor);
  }

  /**
   * Аналог {@link FutureUtils#join(CompletableFuture, CompletableFuture, ExecutorService)}, но для произвольного количества {@link CompletableFuture}
   * значения которых будут собраны в {@link List}.
   *
   * @param xbs       {@link List} из {@link CompletableFuture}
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>       Тип левого значения {@link Either}.
   * @param <B>       Тип правого значения {@link Either}.
   * @return          {@link CompletableFuture} со списком правых значений,
   *                  если ни один элемент не содержал {@link Either#left(Object)}.
   *
   * @see FutureUtils#join(CompletableFuture, CompletableFuture, ExecutorService)
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, List<B>>> join(@NonNull List<CompletableFuture<Either<A, B>>> xbs,
                                                                  @Nullable ExecutorService executor) {
    // This is a fold in list order. It starts from Right(empty list) and appends each element's
    // right value through append, which waits for the accumulator before reading the next element.
    // For example, [Right 1, Right 2, Right 3] gives Right [1, 2, 3]. [Right 1, Left "a", Left
    // "b"] gives Left "a" even if "b" completes first. An empty list gives Right []. An
    // exceptionally completed element fails the result only if every element before it was Right.
    // Each element adds two async hops (flatMap plus map), so n elements chain about 2n callbacks.
    // The concat combiner is used only when the stream is evaluated in parallel; it must keep
    // left-side elements before right-side ones to stay consistent with append.
    return xbs.stream().reduce(completedAsRight(Collections.emptyList()), (acu, xb) -> append(acu, xb, executor), (xbs1, xbs2) -> concat(xbs1, xbs2, executor));
  }

  /**
   * Аналог {@link Either#mapLeft(Function)}, но работающий с {@link CompletableFuture}.
   *
   * @param xab         Либо значение {@code A} либо значение {@code B}.
   * @param leftMapper  Функция преобразования для {@link Either#left(Object)}.
   * @param executor    {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>         Тип левого значения {@link Either}.
   * @param <B>         Тип правого значения {@link Either}.
   * @param <A1>        Тип нового левого значения.
   * @return            {@link CompletableFuture} с преобразованным левым значением.
   *
   * @see Either#mapLeft(Function)
   */
  @NonNull
  public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                    @NonNull Function<A, A1> leftMapper,
                                                                    @Nullable ExecutorService executor) {
    return map(xab, eab -> eab.mapLeft(leftMapper), executor);
  }

  /**
   * Аналог {@link Either#mapRight(Function)}, но работающий с {@link CompletableFuture}.
   *
   * @param xab         Либо значение {@code A} либо значение {@code B}.
   * @param rightMapper Функция преобразования для {@link Either#right(Object)}.
   * @param executor    {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>         Тип левого значения {@link Either}.
   * @param <B>         Тип правого значения {@link Either}.
   * @param <B1>        Тип нового правого значения.
   * @return            {@link CompletableFuture} с преобразованным правым значением.
   *
   * @see Either#mapRight(Function)
   */
  @NonNull
  public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                     @NonNull Function<B, B1> rightMapper,
                                                                     @Nullable ExecutorService executor) {
    return map(xab, eab -> eab.mapRight(rightMapper), executor);
  }

  /**
   * Преобразование значения внутри {@link Optional} в {@link CompletableFuture}.
   *
   * @param xt        {@link CompletableFuture}, значение которого будет использовано в {@code mapper}.
   * @param mapper    {@link Function} с вычислениями.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <T>       Тип значения в {@code xt}.
   * @param <U>       Тип значения в результате.
   * @return          {@link CompletableFuture} с {@link Optional} результата.
   *
   * @see FutureUtils#flatMapT(CompletableFuture, Function, ExecutorService)
   */
  @NonNull
  public static <T, U> CompletableFuture<Optional<U>> mapT(@NonNull CompletableFuture<Optional<T>> xt,
                                                           @NonNull Function<T, U> mapper,
                                                           @Nullable ExecutorService executor) {
    // Optional.of throws NullPointerException when mapper returns null. The future then completes
    // exceptionally rather than with Optional.empty(). mapper is not called for an empty input.
    return flatMapT(xt, t -> CompletableFuture.completedFuture(Optional.of(mapper.apply(t))), executor);
  }

  /**
   * Преобразование значения {@code xu} функцией {@code mapper}.
   *
   * @param xu        {@link CompletableFuture} для преобразования.
   * @param mapper    Функция преобразования.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @param <T>       Тип значения в {@code xu}.
   * @param <U>       Тип значения в результате.
   * @return          {@link CompletableFuture} с преобразованным значением.
   *
   * @see CompletableFuture#thenApplyAsync(Function)
   */
  @NonNull
  public static <T, U> CompletableFuture<U> map(@NonNull CompletableFuture<T> xu,
                                                @NonNull Function<T, U> mapper,
                                                @Nullable ExecutorService executor) {
    // The same executor rule as flatMap applies. Every call adds one async hop, even when xu is
    // already complete, and an exception thrown by mapper completes the result exceptionally.
    return executor != null
        ? xu.thenApplyAsync(mapper, executor)
        : xu.thenApplyAsync(mapper);
  }

  /**
   * Аналог {@link Either#mapBoth(Function, Function)}, но для {@link CompletableFuture}.
   *
   * @param xab      Либо значение {@code A} либо значение {@code B}.
   * @param ifL2     {@link Function} для {@link Either#left(Object)}.
   * @param ifR2     {@link Function} для {@link Either#right(Object)}.
   * @param executor {@link ExecutorService} в котором нужно производить вычисления.
   * @param <A>      Тип левого значения {@link Either}.
   * @param <B>      Тип правого значения {@link Either}.
   * @param <A1>     Тип нового левого значения.
   * @param <B1>     Тип нового правого значения.
   * @return         {@link CompletableFuture} с преобразованным значением.
   *
   * @see Either#mapBoth(Function, Function)
   */
  @NonNull
  public static <A, B, A1, B1> CompletableFuture<Either<A1, B1>> mapBoth(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                         @NonNull Function<A, A1> ifL2,
                                                                         @NonNull Function<B, B1> ifR2,
                                                                         @NonNull ExecutorService executor) {
    // Unlike the other helpers, there is no fallback for a missing executor here. thenApplyAsync
    // rejects a null executor with NullPointerException at call time.
    return xab.thenApplyAsync(eab -> eab.mapBoth(ifL2, ifR2), executor);
  }

  /**
   * Применяет {@code mapper} ко всем элементам {@code cs} сразу и собирает правые значения в {@link List}.
   *
   * @param cs        Исходные данные для {@code mapper}.
   * @param mapper    Преобразование входящих данных в {@link CompletableFuture}.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @return          {@link CompletableFuture} со списком правых значений
   *                  или с первым встреченным {@link Either#left(Object)}.
   */
  @NonNull
  public static <A, B, C> CompletableFuture<Either<A, List<B>>> parallel(@NonNull Collection<C> cs,
                                                                         @NonNull Function<C, CompletableFuture<Either<A, B>>> mapper,
                                                                         @Nullable ExecutorService executor) {
    // collect() calls mapper on every element before join chains anything, so all futures exist
    // and may run concurrently. The result list keeps the iteration order of cs, not the
    // completion order.
    return join(cs.stream().map(mapper).collect(Collectors.toList()), executor);
  }

  /**
   * Применяет {@code mapper} к элементам {@code cs} и собирает правые значения в {@link List}.
   *
   * @param cs        Исходные данные для {@code mapper}.
   * @param mapper    Преобразование входящих данных в {@link CompletableFuture}.
   * @param executor  {@link ExecutorService} для вычислений или {@code null}.
   * @return          {@link CompletableFuture} со списком правых значений
   *                  или с первым встреченным {@link Either#left(Object)}.
   */
  @NonNull
  public static <A, B, C> CompletableFuture<Either<A, List<B>>> sequence(@NonNull Collection<C> cs,
                                                                         @NonNull Function<C, CompletableFuture<Either<A, B>>> mapper,
                                                                         @Nullable ExecutorService executor) {
    // mapper is applied to each element inside the reduce accumulator. All operations are
    // therefore started during this call, in the iteration order of cs, without waiting for
    // earlier futures; only the reading of results is chained. The list follows that iteration
    // order, and the first Left in that order wins. An empty cs gives a completed Right with an
    // empty list, and mapper is never called.
    return cs.stream().reduce(completedAsRight(Collections.emptyList()), (acu, c) -> append(acu, mapper.apply(c), executor), (acu1, acu2) -> concat(acu1, acu2, executor));
  }

  /**
   * Если {@code isValid} для значения {@code a} вернет {@code true}, то результат
   * {@link Either#left(Object)} с {@code a}, иначе {@link Either#right(Object)} со значением {@code onEmpty}.
   *
   * @param xa                Оборачиваемое значение.
   * @param isValid           {@link Function}-условие для значения {@code a}.
   * @param onEmpty           {@link Supplier} правого значения.
   * @param executor          {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>               Тип {@code A} ({@link Either#left(Object)}).
   * @param <B>               Тип {@code B} ({@link Either#right(Object)}).
   * @return                  {@link CompletableFuture} с {@link Either}.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, B>> toLeft(@NonNull CompletableFuture<A> xa,
                                                              @NonNull Function<? super A, Boolean> isValid,
                                                              @NonNull Supplier<? extends B> onEmpty,
                                                              @Nullable ExecutorService executor) {
    return map(xa, a -> {
      // The predicate result is unboxed, so a null Boolean throws NullPointerException and the
      // future completes exceptionally. onEmpty is called only when the predicate returns false.
      boolean valid = isValid.apply(a);
      return valid
          ? Either.left(a)
          : Either.right(onEmpty.get());
    }, executor);
  }

  /**
   * Если {@code isValid} для значения {@code b} вернет {@code true}, то результат
   * {@link Either#right(Object)} с {@code b}, иначе {@link Either#left(Object)} со значением {@code onEmpty}.
   *
   * @param xb                  Оборачиваемое значение.
   * @param isValid             {@link Function}-условие для значения {@code b}.
   * @param onEmpty             {@link Supplier} левого значения.
   * @param executor            {@link ExecutorService} для вычислений или {@code null}.
   * @param <A>                 Тип {@code A} ({@link Either#left(Object)}).
   * @param <B>                 Тип {@code B} ({@link Either#right(Object)}).
   * @return                    {@link CompletableFuture} с {@link Either}.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, B>> toRight(@NonNull CompletableFuture<B> xb,
                                                               @NonNull Function<? super B, Boolean> isValid,
                                                               @NonNull Supplier<? extends A> onEmpty,
                                                               @Nullable ExecutorService executor) {
    return map(xb, b -> {
      // This mirrors toLeft: true keeps b as Right, and false calls onEmpty for the Left. The same
      // null Boolean rule applies.
      boolean valid = isValid.apply(b);
      return valid
          ? Either.right(b)
          : Either.left(onEmpty.get());
    }, executor);
  }

  /**
   * Аналог {@link Either#voidFold(Consumer, Consumer)}, но для {@link CompletableFuture}.
   *
   * @param xab      Либо значение {@code A} либо значение {@code B}.
   * @param ifL      {@link Consumer} для обработки {@link Either#left(Object)}.
   * @param ifR      {@link Consumer} для обработки {@link Either#right(Object)}.
   * @param executor {@link ExecutorService} в котором будет произведено вычисление.
   * @param <A>      Тип {@code A} ({@link Either#left(Object)}).
   * @param <B>      Тип {@code B} ({@link Either#right(Object)}).
   *
   * @see Either#voidFold(Consumer, Consumer)
   */
  public static <A, B> void voidFold(@NonNull CompletableFuture<Either<A, B>> xab,
                                     @NonNull Consumer<? super A> ifL,
                                     @NonNull Consumer<? super B> ifR,
                                     @Nullable ExecutorService executor) {
    // This inherits ifCompleted's behaviour: nothing runs if xab completes exceptionally, and
    // exceptions from ifL or ifR are not surfaced.
    ifCompleted(xab, eab -> eab.voidFold(ifL, ifR), executor);
  }

  /**
   * То же что {@link FutureUtils#flatMap(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xu        {@link CompletableFuture} для композиции.
   * @param composer  Функция преобразования.
   * @param <T>       Тип значения в {@code xu}.
   * @param <U>       Тип значения в результате.
   * @return          {@link CompletableFuture} с результатом композиции.
   *
   * @see CompletableFuture#thenComposeAsync(Function)
   */
  @NonNull
  public static <T, U> CompletableFuture<U> flatMap(@NonNull CompletableFuture<T> xu,
                                                    @NonNull Function<T, CompletableFuture<U>> composer) {
    return flatMap(xu, composer, null);
  }

  /**
   * То же что {@link FutureUtils#ifCompleted(CompletableFuture, Consumer, ExecutorService)} без {@link ExecutorService}.
   *
   * @param cf        {@link CompletableFuture} с которым нужно работать.
   * @param onResult  {@link Consumer} для значения.
   * @param <T>       Тип значения.
   */
  public static <T> void ifCompleted(@NonNull CompletableFuture<T> cf,
                                     @NonNull Consumer<? super T> onResult) {
    ifCompleted(cf, onResult, null);
  }

  /**
   * Аналог {@link Either#mapLeft(Function)}, но работающий с {@link CompletableFuture}.
   *
   * @param xab         Либо значение {@code A} либо значение {@code B}.
   * @param leftMapper  Функция преобразования для {@link Either#left(Object)}.
   * @param <A>         Тип левого значения {@link Either}.
   * @param <B>         Тип правого значения {@link Either}.
   * @param <A1>        Тип нового левого значения.
   * @return            {@link CompletableFuture} с преобразованным левым значением.
   *
   * @see Either#mapLeft(Function)
   */
  @NonNull
  public static <A, B, A1> CompletableFuture<Either<A1, B>> mapLeft(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                    @NonNull Function<A, A1> leftMapper) {
    return mapLeft(xab, leftMapper, null);
  }

  /**
   * Аналог {@link Either#mapRight(Function)}, но работающий с {@link CompletableFuture}.
   *
   * @param xab         {@link CompletableFuture} из {@link Either}, к правой стороне которого нужно применить преобразование.
   * @param rightMapper {@link Function} которая будет применена к правой стороне.
   * @param <A>         Тип левого значения {@link Either}.
   * @param <B>         Тип правого значения {@link Either}.
   * @param <B1>        Тип нового правого значения.
   * @return            {@link CompletableFuture} с преобразованным правым значением.
   *
   * @see Either#mapRight(Function)
   */
  @NonNull
  public static <A, B, B1> CompletableFuture<Either<A, B1>> mapRight(@NonNull CompletableFuture<Either<A, B>> xab,
                                                                     @NonNull Function<B, B1> rightMapper) {
    return mapRight(xab, rightMapper, null);
  }

  /**
   * То же что {@link FutureUtils#mapT(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xt        {@link CompletableFuture}, значение которого будет использовано в {@code mapper}.
   * @param mapper    {@link Function} с вычислениями.
   * @param <T>       Тип значения в {@code xt}.
   * @param <U>       Тип значения в результате.
   * @return          {@link CompletableFuture} с {@link Optional} результата.
   */
  @NonNull
  public static <T, U> CompletableFuture<Optional<U>> mapT(@NonNull CompletableFuture<Optional<T>> xt,
                                                           @NonNull Function<T, U> mapper) {
    return mapT(xt, mapper, null);
  }

  /**
   * То же что {@link FutureUtils#map(CompletableFuture, Function, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xu      {@link CompletableFuture} для преобразования.
   * @param mapper  Функция преобразования.
   * @param <T>     Тип значения в {@code xu}.
   * @param <U>     Тип значения в результате.
   * @return        {@link CompletableFuture} с преобразованным значением.
   *
   * @see CompletableFuture#thenApplyAsync(Function)
   */
  @NonNull
  public static <T, U> CompletableFuture<U> map(@NonNull CompletableFuture<T> xu,
                                                @NonNull Function<T, U> mapper) {
    return map(xu, mapper, null);
  }

  /**
   * То же что {@link FutureUtils#toLeft(CompletableFuture, Function, Supplier, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xa                  Оборачиваемое значение.
   * @param isValid             {@link Function}-условие для значения {@code a}.
   * @param onEmpty             {@link Supplier} правого значения.
   * @param <A>                 Тип {@code A} ({@link Either#left(Object)}).
   * @param <B>                 Тип {@code B} ({@link Either#right(Object)}).
   * @return                    {@link CompletableFuture} с {@link Either}.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, B>> toLeft(@NonNull CompletableFuture<A> xa,
                                                              @NonNull Function<? super A, Boolean> isValid,
                                                              @NonNull Supplier<? extends B> onEmpty) {
    return toLeft(xa, isValid, onEmpty, null);
  }

  /**
   * То же что {@link FutureUtils#toRight(CompletableFuture, Function, Supplier, ExecutorService)} без {@link ExecutorService}.
   *
   * @param xb                  Оборачиваемое значение.
   * @param isValid             {@link Function}-условие для значения {@code b}.
   * @param onEmpty             {@link Supplier} левого значения.
   * @param <A>                 Тип {@code A} ({@link Either#left(Object)}).
   * @param <B>                 Тип {@code B} ({@link Either#right(Object)}).
   * @return                    {@link CompletableFuture} с {@link Either}.
   */
  @NonNull
  public static <A, B> CompletableFuture<Either<A, B>> toRight(@NonNull CompletableFuture<B> xb,
                                                               @NonNull Function<? super B, Boolean> isValid,
                                                               @NonNull Supplier<? extends A> onEmpty) {
    return toRight(xb, isValid, onEmpty, null);
  }

  /**
   * Аналог {@link Either#voidFold(Consumer, Consumer)}, но для {@link CompletableFuture}.
   *
   * @param xab Либо значение {@code A} либо значение {@code B}.
   * @param ifA {@link Consumer} для обработки {@link Either#left(Object)}.
   * @param ifB {@link Consumer} для обработки {@link Either#right(Object)}.
   * @param <A> Тип {@code A} ({@link Either#left(Object)}).
   * @param <B> Тип {@code B} ({@link Either#right(Object)}).
   *
   * @see Either#voidFold(Consumer, Consumer)
   */
  public static <A, B> void voidFold(@NonNull CompletableFuture<Either<A, B>> xab,
                                     @NonNull Consumer<? super A> ifA,
                                     @NonNull Consumer<? super B> ifB) {
    voidFold(xab, ifA, ifB, null);
  }

  /**
   * Запуск операции с механизмом повторов.
   * <p>
   * {@link Supplier} операции вызывается при каждой очередной попытке исполнения. Ошибка {@link BillingResult}
   * записывается в лог и приводит к {@link AsyncRetryScheduler.Action#forTryAgain()}, если она восстановимая,
   * иначе к {@link AsyncRetryScheduler.Action#forTerminate()}. При неудаче возвращается последняя полученная
   * ошибка или ошибка из {@link AsyncRetryScheduler.Failure}.
   * </p>
   *
   * @param operation   {@link Supplier} операции, вызывается каждый раз при очередной попытке исполнения.
   * @param retryPolicy Политика повторов или {@code null}.
   * @param canceller   Подписчик на отмену операции или {@code null}.
   * @param executor    {@link ExecutorService} для вычислений или {@code null}.
   * @param <T>         Тип результата операции.
   * @return {@link CompletableFuture} с результатом операции или с {@link BillingResult} ошибки.
   *
   * @see AsyncRetryScheduler.Action#forTryAgain()
   * @see AsyncRetryScheduler.Action#forTerminate()
   */
  @AnyThread
  @NonNull
  static<T> CompletableFuture<Either<BillingResult, T>> runWithRetry(@NonNull Supplier<CompletableFuture<Either<BillingResult, T>>> operation, @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy, @Nullable AsyncRetryScheduler.Canceller canceller, @Nullable ExecutorService executor) {
    // Holds the most recent BillingResult error returned by any attempt, so that a final failure
    // can report it instead of the scheduler's own reason. Attempts run in asynchronous callbacks
    // on threads other than the one that later reads the value, and a captured local must be
    // effectively final, so a mutable holder with cross-thread visibility is needed. Each new
    // error overwrites the previous one.
    final AtomicReference<BillingResult> errorRef = new AtomicReference<>();
    // operation.get() is called inside the attempt supplier, so every retry starts a fresh
    // operation future rather than reusing the first one. Each attempt completes either with
    // Left(Action) to steer the scheduler, or with Right holding the operation's whole Either
    // result. The outer map unwraps the scheduler's outcome back into Either<BillingResult, T>.
    return map(AsyncRetryScheduler.run(retryPolicy, canceller,
        () -> flatMap(operation.get(), er ->
            er.fold(
                error -> {
                    // Every failed attempt is logged, including recoverable ones that are retried,
                    // so one call can log several errors.
                    Logger.errorD(error.toString());
                    // The error is recorded before the retry decision, so if the scheduler ends in
                    // failure, the last error seen becomes the result.
                    errorRef.set(error);
                    // Only the Action chosen from isRecoverable() is handed to the scheduler. The
                    // error itself reaches the caller only through errorRef.
                    return completedAsLeft(error.isRecoverable()
                        ? AsyncRetryScheduler.Action.forTryAgain()
                        : AsyncRetryScheduler.Action.forTerminate());
                },
                $ -> completedAsRight(er)
            ),
            executor)),
        er ->
            er.getRightOr(failure -> {
                final BillingResult error = errorRef.get();
                // If no attempt ever returned an error, errorRef is still null and the scheduler's
                // Failure is converted instead. Otherwise the last recorded error is returned and
                // the Failure's own reason is dropped.
                return Either.left(error != null ? error : failure.toBillingResult());
            }),
        executor
    );
  }

  /**
   * {@link FutureUtils#runWithRetry(Supplier, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, ExecutorService)}
   * с параметрами по умолчанию.
   */
  @AnyThread
  @NonNull
  static<T> CompletableFuture<Either<BillingResult, T>> runWithRetry(@NonNull Supplier<CompletableFuture<Either<BillingResult, T>>> operation, @Nullable ExecutorService executor) {
    // Both the retry policy and the canceller are passed as null; how they are treated is decided
    // by AsyncRetryScheduler.run.
    return runWithRetry(operation, null, null, executor);
  }

  /**
   * {@link FutureUtils#runWithRetry(Supplier, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, ExecutorService)}
   * с указанием политики повторов.
   */
  @AnyThread
  @NonNull
  static<T> CompletableFuture<Either<BillingResult, T>> runWithRetry(@NonNull Supplier<CompletableFuture<Either<BillingResult, T>>> operation, @Nullable AsyncRetryScheduler.RetryPolicy retryPolicy, @Nullable ExecutorService executor) {
    // A literal null as the second argument is ambiguous between this overload and the Canceller
    // overload, so callers must cast the null to the intended type.
    return runWithRetry(operation, retryPolicy, null, executor);
  }

  /**
   * {@link FutureUtils#runWithRetry(Supplier, AsyncRetryScheduler.RetryPolicy, AsyncRetryScheduler.Canceller, ExecutorService)}
   * с указанием готового подписчика на отмену операции.
   */
  @AnyThread
  @NonNull
  static<T> CompletableFuture<Either<BillingResult, T>> runWithRetry(@NonNull Supplier<CompletableFuture<Either<BillingResult, T>>> operation, @Nullable AsyncRetryScheduler.Canceller canceller, @Nullable ExecutorService executor) {
    return runWithRetry(operation, null, canceller, executor);
  }
}
