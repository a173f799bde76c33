/*
 * Makes a SparseArray serializable by writing its entries as an array of [Integer key, value]
 * pairs and rebuilding them with append on read. Values must themselves be serializable, or
 * writeObject fails.
 */
package it.taldalor.utility;

import android.util.SparseArray;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {
    private static final long serialVersionUID = 824056059663678000L;
    public SerializableSparseArray(int capacity) { super(capacity); }
    public SerializableSparseArray() { }

    private void writeObject(final ObjectOutputStream out) throws IOException {
        final Object[] objects= new Object[this.size()];
        for (int i= objects.length-1;  0 <= i;  i--)
            objects[i]= new Object[]{this.keyAt(i), this.valueAt(i)};
        out.writeObject(objects);
    }

    @SuppressWarnings("unchecked")
    private void readObject(final ObjectInputStream in) throws IOException,
            ClassNotFoundException {
        final Object[] objects= (Object[])in.readObject();
        // Pairs are appended from the highest key down. append falls back to an ordinary sorted
        // insert when a key is not above the last one, so the array still ends up ordered by key.
        for (int i= objects.length-1;  0 <= i;  i--) {
            final Object[] object= (Object[])objects[i];
            this.append((Integer) object[0], (E) object[1]);
        }
    }
}
