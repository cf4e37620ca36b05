/*
 * Holds one event document record, built empty, from a Firebase Realtime Database snapshot, or
 * from a Parcel, and can be written to a Parcel for passing between Android components. The
 * snapshot constructor takes the node key as key and copies four string children. documentUri is
 * never read from the snapshot and is set only by its setter or a parcel. writeToParcel and the
 * Parcel constructor must handle the fields in the same order.
 */
package com.dorvanor.conference.phoenixconvention.models;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.firebase.database.DataSnapshot;

public class EventDocuments implements Parcelable {

    private String key;
    private String fileExtension;
    /**
     * These three start as empty strings, so a snapshot lacking those children leaves "" rather
     * than null. fileExtension has no default and stays null when its child is missing.
     */
    private String fileSize = "";
    private String name = "";
    private String header = "";
    private Uri documentUri;

    public EventDocuments() {
    }

    /**
     * Reads the fields in exactly the order writeToParcel writes them; reordering one side without
     * the other shifts every value into the wrong field.
     */
    protected EventDocuments(Parcel in) {
        key = in.readString();
        fileExtension = in.readString();
        fileSize = in.readString();
        name = in.readString();
        header = in.readString();
        documentUri = in.readParcelable(Uri.class.getClassLoader());
    }

    public EventDocuments(DataSnapshot documentSnapshot) {
        this.key = documentSnapshot.getKey();
        // Children with other keys are ignored, and a child whose value is not a String, such as a
        // numeric file_size, is skipped so the field keeps its default. If two keys normalize to
        // the same name, the later child in iteration order wins.
        for (DataSnapshot childSnapshot : documentSnapshot.getChildren()) {
            if (childSnapshot.getKey() != null) {
                // Keys are trimmed and lower-cased before matching, so " File_Size " selects the
                // file_size case.
                switch (childSnapshot.getKey().trim().toLowerCase()) {
                    case "file_extension":
                        if (childSnapshot.getValue() instanceof String) {
                            this.fileExtension = (String) childSnapshot.getValue();
                        }
                        break;
                    case "file_size":
                        if (childSnapshot.getValue() instanceof String) {
                            this.fileSize = (String) childSnapshot.getValue();
                        }
                        break;
                    case "name":
                        if (childSnapshot.getValue() instanceof String) {
                            this.name = (String) childSnapshot.getValue();
                        }
                        break;
                    case "header":
                        if (childSnapshot.getValue() instanceof String) {
                            this.header = (String) childSnapshot.getValue();
                        }
                        break;
                }
            }
        }
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public void setFileExtension(String fileExtension) {
        this.fileExtension = fileExtension;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    public Uri getDocumentUri() {
        return documentUri;
    }

    public void setDocumentUri(Uri documentUri) {
        this.documentUri = documentUri;
    }

    public String getFileSize() {
        return fileSize;
    }

    public void setFileSize(String fileSize) {
        this.fileSize = fileSize;
    }

    @Override
    public String toString() {
        return "EventDocuments{" +
                "key='" + key + '\'' +
                ", fileExtension='" + fileExtension + '\'' +
                ", fileSize='" + fileSize + '\'' +
                ", name='" + name + '\'' +
                ", header='" + header + '\'' +
                ", documentUri=" + documentUri +
                '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(key);
        dest.writeString(fileExtension);
        dest.writeString(fileSize);
        dest.writeString(name);
        dest.writeString(header);
        // Passes flags through; a null documentUri is written as a null marker that readParcelable
        // turns back into null.
        dest.writeParcelable(documentUri, flags);
    }

    public static final Creator<EventDocuments> CREATOR = new Creator<EventDocuments>() {
        @Override
        public EventDocuments createFromParcel(Parcel in) {
            return new EventDocuments(in);
        }

        @Override
        public EventDocuments[] newArray(int size) {
            return new EventDocuments[size];
        }
    };
}
