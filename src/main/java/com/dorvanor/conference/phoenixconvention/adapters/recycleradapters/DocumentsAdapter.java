/*
 * Shows event documents in a RecyclerView, one row per document, from a private copy of the
 * caller's list. Whether a row shows its header depends on the document before it, so a bind may
 * read the entry above as well as its own. setData swaps in a new copy and clearData empties it,
 * and both redraw every row. Taps go to the DocumentsCallbacks given at construction.
 */
package com.dorvanor.conference.phoenixconvention.adapters.recycleradapters;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.dorvanor.conference.phoenixconvention.R;
import com.dorvanor.conference.phoenixconvention.models.EventDocuments;

import java.util.ArrayList;

/**
 * Lists the event's documents in the order given, each row with the document's name, extension
 * and size. A header is shown above the first row of each run of documents with the same header.
 * A tap asks the callbacks to download or open the document.
 */
public class DocumentsAdapter extends RecyclerView.Adapter<DocumentsAdapter.DocumentViewHolder> {

    private Activity mActivity;
    /**
     * The adapter's own copy; nothing here changes the caller's list.
     */
    private ArrayList<EventDocuments> data;
    private DocumentsCallbacks mCallbacks;

    /**
     * The list is copied, because the caller clears and refills its own list.
     */
    public DocumentsAdapter(Activity activity, ArrayList<EventDocuments> documents, DocumentsCallbacks callbacks) {
        mActivity = activity;
        data = new ArrayList<>(documents);
        mCallbacks = callbacks;
    }

    public void setData(ArrayList<EventDocuments> documents) {
        data = new ArrayList<>(documents);
        // A full refresh is used because a changed row can also change whether the row after it
        // shows its header.
        notifyDataSetChanged();
    }

    public void clearData() {
        data.clear();
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public DocumentViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View rowView = LayoutInflater.from(mActivity).inflate(R.layout.item_document, parent, false);
        return new DocumentViewHolder(rowView);
    }

    @Override
    public void onBindViewHolder(@NonNull DocumentViewHolder holder, int position) {
        holder.bindViewHolderItems(position);
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class DocumentViewHolder extends RecyclerView.ViewHolder {
        private TextView mHeaderText;
        private TextView mNameText;
        private TextView mExtensionText;
        private TextView mSizeText;

        DocumentViewHolder(View itemView) {
            super(itemView);
            mHeaderText = itemView.findViewById(R.id.text_document_header);
            mNameText = itemView.findViewById(R.id.text_document_name);
            mExtensionText = itemView.findViewById(R.id.text_document_extension);
            mSizeText = itemView.findViewById(R.id.text_document_size);
        }

        void bindViewHolderItems(int position) {
            final EventDocuments document = data.get(position);

            String header = document.getHeader();
            // The first row has no previous header, and equalsIgnoreCase(null) is false, so a
            // non-empty header there is always shown.
            String previousHeader = position > 0 ? data.get(position - 1).getHeader() : null;
            // Example: headers Slides, slides, Handouts show a header on rows 0 and 2 only, since
            // row 1 matches row 0 when case is ignored; a null or empty header is hidden whatever
            // the row before holds.
            if (header != null && !header.isEmpty() && !header.equalsIgnoreCase(previousHeader)) {
                mHeaderText.setText(header);
                mHeaderText.setVisibility(View.VISIBLE);
            } else {
                // GONE leaves no space for a missing header, and setting it on each bind clears a
                // header left from the row's earlier use.
                mHeaderText.setVisibility(View.GONE);
            }

            mNameText.setText(document.getName());
            mExtensionText.setText(document.getFileExtension());
            mSizeText.setText(document.getFileSize());

            // Set again on every bind so a reused row reports its current document, not the one it
            // showed before.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCallbacks.onDocumentDownloadRequested(document);
                }
            });
        }
    }

    /**
     * Implemented by the screen that downloads and opens the documents.
     */
    public interface DocumentsCallbacks {
        void onDocumentDownloadRequested(EventDocuments eventDocuments);
    }
}
