package functions;

/** Stand-in for the toolkit's one-argument function type. */
public interface SingleArgFunction {
    Object invoke(Object arg);
}
