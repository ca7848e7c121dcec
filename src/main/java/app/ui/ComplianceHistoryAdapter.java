/*
 * Shows the files attached to a history entry as grid cells, each with a thumbnail, a name and a
 * delete button, bound from the Uri list given at construction. jpg, jpeg and png names load the
 * file itself; other types show a per-type placeholder drawable. Deleting changes static lists and
 * fields of ComplianceHistory rather than this adapter's own list, recomputes the attached-size
 * totals and hands the removed name and size to the activity. The context must be a
 * ComplianceHistory, or the casts in the delete path throw ClassCastException.
 */
package app.ui;

import android.content.Context;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.files.FileUtil;

import toast.ToastUtil;

import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;

import com.aparajitha.obsanex.R;
import com.bumptech.glide.Glide;
import com.obsanex.activities.compliancetask.ComplianceHistory;

import java.util.List;

public class ComplianceHistoryAdapter extends RecyclerView.Adapter<ComplianceHistoryAdapter.UploadViewHolder> {

    private String TAG = ComplianceHistoryAdapter.class.getSimpleName();
    private Context context;
    private List<Uri> uris;
    /**
     * Display width divided by the column count, set only by the constructor; a 1080-pixel-wide
     * display with three columns gives 360.
     */
    private int columnWidth;

    public ComplianceHistoryAdapter(Context context, List<Uri> uris) {
        this.context = context;
        this.uris = uris;

        // Width of one column in a three-column layout
        computeColumnWidth(context, 3);
    }

    /**
     * True only when the name contains none of the keywords anywhere in it: "scan.png" gives true,
     * while "minutes.docx" and "docs_scan.png" give false.
     */
    private boolean isGenericFile (String fileName) {
        return !((fileName.contains("xls")) | (fileName.contains("doc")) | (fileName.contains("docx")) | (fileName.contains("txt")) | (fileName.contains("ppt")) | (fileName.contains("pdf")) | (fileName.contains("zip")) | (fileName.contains("rar")));
    }

    /**
     * The width is read once from the default display and is not recomputed if the display changes
     * later.
     */
    private void computeColumnWidth (Context context, int columnCount) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics metrics = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(metrics);
        int displayWidth = metrics.widthPixels;

        columnWidth = displayWidth / columnCount;
    }

    @Override
    public int getItemCount() {
        return uris.size();
    }

    @Override
    public UploadViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploaded_docs, parent, false);
        return new UploadViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(UploadViewHolder holder, int position) {
        try {
            Uri uri = uris.get(position);
            String fileName = FileUtil.getFileInfo(context, uri).name;
            if (fileName.contains("xls")) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.xls_thumb).into(holder.thumbnail);
            } else if ((fileName.contains("jpg")) | (fileName.contains("png")) | (fileName.contains("jpeg"))) {
                Glide.with(context).load(uri).into(holder.thumbnail);
            } else if ((fileName.contains("doc")) |  (fileName.contains("docx"))) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.doc_thumb).into(holder.thumbnail);
            } else if (fileName.contains("txt")) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.txt_thumb).into(holder.thumbnail);
            } else if (fileName.contains("ppt")) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.ppt_thumb).into(holder.thumbnail);
            } else if (fileName.contains("pdf")) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.pdf_thumb).into(holder.thumbnail);
            } else {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.doc_thumb).into(holder.thumbnail);
            }
            // The full name is shown as returned by FileUtil, with no trimming of path segments.
            holder.fileNameView.setText(fileName);
            // Selected state lets a marquee-ellipsized TextView scroll a long name, if the layout
            // uses that mode.
            holder.fileNameView.setSelected(true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ToastUtil.show(context, "Sorry.. Out of Memory.", Toast.LENGTH_LONG, 2);
        }
    }

    /**
     * Clicks on the delete button and the thumbnail both arrive at this holder; only the delete
     * branch does any work.
     */
    public class UploadViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public ImageView deleteButton;
        public TextView fileNameView;

        public UploadViewHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.uploaded_thumb);
            deleteButton = (ImageView) view.findViewById(R.id.delete);
            fileNameView = (TextView)view.findViewById(R.id.fileName);
            deleteButton.setOnClickListener(this);
            thumbnail.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == deleteButton.getId()) {
                // NO_POSITION means the holder has no valid row, so none of the parallel lists can
                // be indexed.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Uri, name and size are captured before the removals shift later entries down one
                // place.
                Uri uri = ComplianceHistory.filePaths.get(getAdapterPosition());
                String selectedFileName = ComplianceHistory.fileNames.get(getAdapterPosition());
                long fileSize = ComplianceHistory.fileSizes.get(getAdapterPosition());
                boolean isGeneric = isGenericFile(selectedFileName);

                ComplianceHistory.totalFileBytes -= ComplianceHistory.fileSizes.get(getAdapterPosition());
                // filePaths, fileNames and fileSizes are parallel; removing the same index from
                // each keeps them aligned.
                ComplianceHistory.filePaths.remove(getAdapterPosition());
                ComplianceHistory.fileNames.remove(getAdapterPosition());
                ComplianceHistory.fileSizes.remove(getAdapterPosition());

                // The attached total starts from the activity's getAttachedSizeTotal() and adds
                // every remaining size: with 500 from the activity, sizes 100 and 200 left and
                // attachedSize 50, totalAttachedBytes becomes 800 and the reported total 850. With
                // no files left, totalAttachedBytes is 0 but the report is still 500 + 50 = 550.
                long totalAttachedSize = ((ComplianceHistory)context).getAttachedSizeTotal() + 0L;
                long totalSize = 0;
                if (ComplianceHistory.fileSizes.size() > 0) {
                    for (Long size : ComplianceHistory.fileSizes)
                        totalAttachedSize += size;
                    ComplianceHistory.totalAttachedBytes = totalAttachedSize;
                    totalSize = ComplianceHistory.totalAttachedBytes + ComplianceHistory.attachedSize;
                } else {
                    totalSize = totalAttachedSize + ComplianceHistory.attachedSize;
                    ComplianceHistory.totalAttachedBytes = 0L;
                }

                ((ComplianceHistory)context).updateTotalSizeFromBytes(totalSize);

                // An IndexOutOfBoundsException raised during either scan is caught below and only
                // logged.
                try {
                    // Document types are removed from selectedDocumentUris, and every name from
                    // selectedImageUris, as an image name may contain a document keyword.
                    // Matching compares URIs with compareTo.
                    if (!isGeneric) {
                        for (int i = 0; i < ComplianceHistory.selectedDocumentUris.size(); i++) {
                            if (uri.compareTo(ComplianceHistory.selectedDocumentUris.get(i)) == 0)
                                ComplianceHistory.selectedDocumentUris.remove(i);
                        }
                    }
                    for (int i = 0; i < ComplianceHistory.selectedImageUris.size(); i++) {
                        if (uri.compareTo(ComplianceHistory.selectedImageUris.get(i)) == 0)
                            ComplianceHistory.selectedImageUris.remove(i);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // This click comes back into onClick, where the empty thumbnail branch ignores it.
                thumbnail.performClick();
                // getAdapterPosition still gives the removed row's index here, because the adapter
                // has not been notified yet.
                ComplianceHistory.tooltipHelper.animateRemoval(ComplianceHistory.getAttachmentView(getAdapterPosition()).findViewById(R.id.uploaded_thumb));
                // Rebinds the list from the shortened data; both upload texts are then enabled
                // whatever their earlier state.
                ComplianceHistory.historyAdapter.notifyDataSetChanged();
                ComplianceHistory.docUploadText.setEnabled(true);
                ComplianceHistory.imageUploadText.setEnabled(true);
                ((ComplianceHistory)context).displayFile(selectedFileName, fileSize);
            } else if (view.getId() == thumbnail.getId()) {
                // taps on the thumbnail need no handling here
            }
        }
    }
}
