/*
 * Shows the attached files as grid cells, each with a thumbnail, a name and a delete button, bound
 * from the Uri list given at construction. Only jpg and png names load the file itself as a
 * thumbnail; other types show a per-type placeholder drawable. Deleting changes static lists and
 * fields of ComplianceApprovalDetails, not this adapter's own list, and ends with a call back into
 * that activity. The context passed in must be a ComplianceApprovalDetails, or the casts in the
 * delete path throw ClassCastException.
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
import com.obsanex.activities.complianceapproval.ComplianceApprovalDetails;

import java.io.File;
import java.util.List;

public class ComplianceApprovalAdapter extends RecyclerView.Adapter<ComplianceApprovalAdapter.ApprovalViewHolder> {

    private String TAG = ComplianceApprovalAdapter.class.getSimpleName();
    private Context context;
    private List<Uri> uris;
    /**
     * Display width divided by the column count, set once by the constructor; a 1080-pixel-wide
     * display with three columns gives 360.
     */
    private int columnWidth;

    public ComplianceApprovalAdapter(Context context, List<Uri> uris) {
        this.context = context;
        this.uris = uris;
        // Width of one column in a three-column layout
        computeColumnWidth(context, 3);
    }
    /**
     * True only when the name contains none of the keywords anywhere, not just as an extension:
     * "photo.jpg" gives true, while "notes.txt" and "docs_photo.jpg" both give false.
     */
    private boolean isGenericFile (String fileName) {
        return !((fileName.contains("xls")) | (fileName.contains("doc")) | (fileName.contains("docx")) | (fileName.contains("txt")) | (fileName.contains("ppt")) | (fileName.contains("pdf")) | (fileName.contains("zip")) | (fileName.contains("rar")));
    }

    /**
     * Reads the default display's width at construction; the value is not recomputed if the
     * display changes later.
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
    public ApprovalViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View rootView = LayoutInflater.from(parent.getContext()).inflate(R.layout.uploaded_docs, parent, false);
        return new ApprovalViewHolder(rootView);
    }

    @Override
    public void onBindViewHolder(ApprovalViewHolder holder, int position) {
        try {
            Uri uri = uris.get(position);
            String fileName = FileUtil.getFileInfo(context, uri).name;
            if (fileName.contains("xls")) {
                Glide.with(context).load("").transition(DrawableTransitionOptions.withCrossFade()).diskCacheStrategy(DiskCacheStrategy.ALL).placeholder(R.drawable.xls_thumb).into(holder.thumbnail);
            } else if ((fileName.contains("jpg")) | (fileName.contains("png"))) {
                Glide.with(context).load(uri).into(holder.thumbnail);
            } else if ((fileName.contains("doc")) | (fileName.contains("docx"))) {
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
            // Only the last path segment is shown, so "folder/report.pdf" displays as
            // "report.pdf".
            holder.fileNameView.setText(new File(fileName).getName());
            // Selected state is what lets a marquee-ellipsized TextView scroll a long name, if the
            // layout uses that mode.
            holder.fileNameView.setSelected(true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            ToastUtil.show(context, "Sorry.. Out of Memory.", Toast.LENGTH_LONG, 2);
        }
    }

    /**
     * The delete button and the thumbnail both report clicks here, but onClick acts only on the
     * delete button.
     */
    public class ApprovalViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        public ImageView thumbnail;
        public ImageView deleteButton;
        public TextView fileNameView;

        public ApprovalViewHolder(View view) {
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
                // A holder that is being removed or not yet laid out reports NO_POSITION, which is
                // not a valid index for any list below.
                if (getAdapterPosition() == RecyclerView.NO_POSITION) return;
                // Uri, name and size are read before any removal, because removal shifts later
                // entries down and the same index would then point at the next file.
                Uri uri = ComplianceApprovalDetails.allFileUris.get(getAdapterPosition());
                String selectedFileName = ComplianceApprovalDetails.fileNames.get(getAdapterPosition());
                long fileSize = ComplianceApprovalDetails.fileSizes.get(getAdapterPosition());
                boolean isGeneric = isGenericFile(selectedFileName);

                ComplianceApprovalDetails.totalFileBytes -= ComplianceApprovalDetails.fileSizes.get(getAdapterPosition());
                // The three lists are parallel; removing at one position from each keeps their
                // entries aligned.
                ComplianceApprovalDetails.allFileUris.remove(getAdapterPosition());
                ComplianceApprovalDetails.fileNames.remove(getAdapterPosition());
                ComplianceApprovalDetails.fileSizes.remove(getAdapterPosition());

                // The size total is rebuilt from what remains: with sizes 100 and 250 left and
                // baseSizeBytes 1000, totalSizeBytes becomes 350 and the activity is told 1350.
                // With no files left, totalSizeBytes is 0 and only the base size is reported.
                int count = ComplianceApprovalDetails.fileSizes.size();
                long totalSize = 0;
                if (count > 0) {
                    for (Long size : ComplianceApprovalDetails.fileSizes)
                        totalSize += size;
                    ComplianceApprovalDetails.totalSizeBytes = totalSize;

                    totalSize += ComplianceApprovalDetails.baseSizeBytes;
                    ((ComplianceApprovalDetails)context).updateSizeFromBytes(totalSize);
                } else {
                    totalSize += ComplianceApprovalDetails.baseSizeBytes;
                    ComplianceApprovalDetails.totalSizeBytes = 0;
                    ((ComplianceApprovalDetails)context).updateSizeFromBytes(totalSize);
                }

                // Uri.compareTo returns 0 when the string forms match. An
                // IndexOutOfBoundsException raised during the scan is only logged.
                try {
                    // Document types are removed from documentUris, and every name from imageUris,
                    // as an image name may contain a document keyword.
                    if (!isGeneric) {
                        for (int i = 0; i < ComplianceApprovalDetails.documentUris.size(); i++) {
                            if (uri.compareTo(ComplianceApprovalDetails.documentUris.get(i)) == 0)
                                ComplianceApprovalDetails.documentUris.remove(i);
                        }
                    }
                    for (int i = 0; i < ComplianceApprovalDetails.imageUris.size(); i++) {
                        if (uri.compareTo(ComplianceApprovalDetails.imageUris.get(i)) == 0)
                            ComplianceApprovalDetails.imageUris.remove(i);
                    }
                } catch (IndexOutOfBoundsException e) {
                    e.printStackTrace();
                }

                // This click comes back into this same listener, where it matches no branch.
                thumbnail.performClick();
                // The adapter has not been notified yet, so getAdapterPosition still gives the old
                // index and the animation targets the deleted cell's view.
                ComplianceApprovalDetails.prefHelper.animateRemoval(ComplianceApprovalDetails.getItemView(getAdapterPosition()).findViewById(R.id.uploaded_thumb));
                // Rebinds the preview list from the shortened data; both upload buttons are then
                // enabled whatever their earlier state.
                ComplianceApprovalDetails.previewAdapter.notifyDataSetChanged();
                ComplianceApprovalDetails.docUploadButton.setEnabled(true);
                ComplianceApprovalDetails.imageUploadButton.setEnabled(true);
                ((ComplianceApprovalDetails)context).deleteFileCallback(selectedFileName, fileSize);
            }
        }
    }
}
