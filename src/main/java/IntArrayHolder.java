/**
 * Wraps one int array reference, kept as given without copying.
 */
class IntArrayHolder {

    int[] values;

    IntArrayHolder(int[] values) {
        this.values = values;
    }
}
