package de.lanlerix.utilities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list that can be put into a Parcel. The elements may be of different Parcelable types. The
 * list's own class is written too, so a subclass comes back as that subclass; it needs a public
 * no-argument constructor.
 */
public class ParcelableArrayList<T extends Parcelable> extends ArrayList<T> implements Parcelable {

    public static final Creator<ParcelableArrayList<?>> CREATOR = new Creator<ParcelableArrayList<?>>() {
        @Override
        @SuppressWarnings("unchecked")
        public ParcelableArrayList<?> createFromParcel(Parcel in) {
            String className = in.readString();
            ParcelableArrayList<Parcelable> list;
            try {
                list = (ParcelableArrayList<Parcelable>) Class.forName(className, true,
                        ParcelableArrayList.class.getClassLoader()).newInstance();
            } catch (ClassNotFoundException | InstantiationException | IllegalAccessException e) {
                throw new IllegalStateException("unable to create " + className, e);
            }
            int size = in.readInt();
            ClassLoader loader = list.getClass().getClassLoader();
            for (int i = 0; i < size; i++) {
                list.add(in.readParcelable(loader));
            }
            return list;
        }

        @Override
        public ParcelableArrayList<?>[] newArray(int size) {
            return new ParcelableArrayList<?>[size];
        }
    };

    public ParcelableArrayList() {
    }

    public ParcelableArrayList(Collection<? extends T> items) {
        super(items);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getClass().getName());
        dest.writeInt(size());
        for (T item : this) {
            dest.writeParcelable(item, flags);
        }
    }
}
