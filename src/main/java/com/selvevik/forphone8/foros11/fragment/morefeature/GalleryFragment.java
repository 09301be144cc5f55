/*
 * Shows a horizontal strip of device pictures plus a header row with a camera button and a picker
 * button, and reports whichever picture the user chooses to onSelectedListener. onViewCreated
 * builds the adapter and asks ReadGalleryUltil for the images; if that throws
 * NoPermissionException it requests permission, and onRequestPermissionsResult repeats the same
 * load once access is granted. The camera path is stored in pendingCameraUri before the camera is
 * launched, so onActivityResult can report it. Picker results come back in the returned Intent,
 * and tapping a strip image reports its file path directly.
 */
package com.selvevik.forphone8.foros11.fragment.morefeature;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.bumptech.glide.Glide;
import com.selvevik.forphone8.foros11.R;
import com.selvevik.forphone8.foros11.entity.ItemGridViewGallery;
import com.selvevik.forphone8.foros11.fragment.base.BaseFragment;
import com.selvevik.forphone8.foros11.ultility.ReadGalleryUltil;
import com.selvevik.forphone8.foros11.ultility.Ultility;

import java.io.File;
import java.util.ArrayList;

public class GalleryFragment extends BaseFragment {
    private RecyclerView rv_gallery;
    /**
     * Shared with GalleryAdapter, which reads it for every count, type and bind; each load refills
     * this same list in place rather than replacing it.
     */
    private ArrayList<ItemGridViewGallery> arrUri;
    /**
     * Request codes that let onActivityResult tell a picker result from a camera result.
     */
    public final int SELECT_IMAGE = 430;
    public final int TAKE_PICTURE = 102;
    /**
     * Kept here, and in the saved state while the camera app is in front, because onActivityResult
     * reports this uri for TAKE_PICTURE and never reads the returned Intent.
     */
    private Uri pendingCameraUri;
    /**
     * Set by the owner; each use checks it for null, so selections are silently dropped while it
     * is unset.
     */
    public OnSelectedListener onSelectedListener;

    /**
     * Every call in this class passes true as the second argument.
     */
    public interface OnSelectedListener {
        void onSelected(Uri uri, boolean loadByGlide);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created here, before onViewCreated attaches the adapter, so the adapter always has a
        // list to read, even an empty one.
        arrUri = new ArrayList<>();
        if (savedInstanceState != null) {
            // Restores the camera target that was written in onSaveInstanceState if the fragment
            // was rebuilt while the camera app was open.
            pendingCameraUri = savedInstanceState.getParcelable("pendingCameraUri");
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable("pendingCameraUri", pendingCameraUri);
    }

    public static GalleryFragment newInstance() {

        GalleryFragment fragment = new GalleryFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_gallery, container, false);
        return rootView;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        rv_gallery = view.findViewById(R.id.rv_gallery);
        // Horizontal scrolling, not reversed, so the first list entry sits at the left edge.
        rv_gallery.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        galleryAdapter = new GalleryAdapter();
        rv_gallery.setAdapter(galleryAdapter);
        try {
            ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                @Override
                public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                    // Clearing before adding keeps a repeated load from duplicating entries, and
                    // notifyDataSetChanged then redraws the whole strip.
                    GalleryFragment.this.arrUri.clear();
                    GalleryFragment.this.arrUri.addAll(arrUri);
                    galleryAdapter.notifyDataSetChanged();
                }
            });
        } catch (ReadGalleryUltil.NoPermissionException e) {
            e.printStackTrace();
            // Only the request is made here; the list stays empty until onRequestPermissionsResult
            // sees the matching code and reloads.
            ReadGalleryUltil.askReadPermission(this);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == ReadGalleryUltil.PERMISSION_REQUEST_CODE) {
            // The grant is checked again through ReadGalleryUltil rather than read from
            // grantResults; if it is still refused nothing happens and the strip stays empty.
            if (ReadGalleryUltil.hasReadPermission(getContext())) {
                try {
                    ReadGalleryUltil.readImageFromGallery(getContext(), new ReadGalleryUltil.ReadGalleryComplete() {
                        @Override
                        public void loadComplete(ArrayList<ItemGridViewGallery> arrUri) {
                            GalleryFragment.this.arrUri.clear();
                            GalleryFragment.this.arrUri.addAll(arrUri);
                            galleryAdapter.notifyDataSetChanged();
                        }
                    });
                } catch (ReadGalleryUltil.NoPermissionException e) {
                    // If permission is lost again between the check and the read, the failure is
                    // only printed and no new request is made.
                    e.printStackTrace();
                }
            }
        }
    }

    @Override
    public void updateUI() {

    }

    /**
     * Created in onViewCreated; the load callbacks call it, so they depend on that assignment
     * having happened first.
     */
    GalleryAdapter galleryAdapter;

    /**
     * Also acts as the click listener for every tappable area in both row types, and tells them
     * apart by view id.
     */
    public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> implements View.OnClickListener {


        @Override
        public int getItemViewType(int position) {
            // A null entry stands for the camera/gallery header row
            if (arrUri.get(position) == null) {
                // 0 is the header type and 1 the picture type; onCreateViewHolder treats any type
                // other than 1 as a header.
                return 0;
            } else {
                return 1;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(parent.getContext());
            RecyclerView.ViewHolder holder;
            View rowRecycleView;
            if (viewType == 1) {
                rowRecycleView = inflater.inflate(R.layout.item_girdview_gallery, parent, false);
                holder = new RecycleViewHolder(rowRecycleView);
            } else {
                rowRecycleView = inflater.inflate(R.layout.header_girdview, parent, false);
                holder = new RecycleViewHeader(rowRecycleView);
            }
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            if (holder instanceof RecycleViewHolder) {
                RecycleViewHolder viewHolder = (RecycleViewHolder) holder;
                // Each entry's uriTop is a path string handed straight to Glide and is
                // center-cropped into the top image.
                Glide.with(getContext())
                        .load(arrUri.get(position).uriTop)
                        .placeholder(-1)
                        .centerCrop()
                        .into(viewHolder.getImTop());
                // Both tags point back to the row's holder so onClick can get the row's current
                // adapter position from the clicked view.
                viewHolder.ll_item_gallery_top.setTag(viewHolder);
                viewHolder.ll_item_gallery_bottom.setTag(viewHolder);
                // The bottom listener is attached here for every bind and removed below only when
                // there is no bottom path; keeping this order lets a recycled row regain its
                // bottom click.
                viewHolder.ll_item_gallery_top.setOnClickListener(this);
                viewHolder.ll_item_gallery_bottom.setOnClickListener(this);
                // The bottom image is hidden, and its area takes no clicks, when there is no bottom
                // path, so a recycled row does not keep showing or opening the previous picture.
                if (arrUri.get(position).uriBottom != null) {
                    viewHolder.getImBottom().setVisibility(View.VISIBLE);
                    Glide.with(getContext())
                            .load(arrUri.get(position).uriBottom)
                            .placeholder(-1)
                            .centerCrop()
                            .into(viewHolder.getImBottom());
                } else {
                    viewHolder.getImBottom().setVisibility(View.GONE);
                    viewHolder.ll_item_gallery_bottom.setOnClickListener(null);
                }
            } else if (holder instanceof RecycleViewHeader) {
                RecycleViewHeader viewHeader = (RecycleViewHeader) holder;
                // Header clicks do not use a position; the tags are set only because onClick reads
                // a holder from every tag before it switches.
                viewHeader.rlCamera.setTag(viewHeader);
                viewHeader.rlGallery.setTag(viewHeader);
                viewHeader.rlCamera.setOnClickListener(this);
                viewHeader.rlGallery.setOnClickListener(this);
            }
        }

        @Override
        public int getItemCount() {
            return arrUri.size();
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is read at click time rather than kept from bind, so the index
            // stays correct after the list has been refilled.
            RecyclerView.ViewHolder viewHolder = (RecyclerView.ViewHolder) view.getTag();
            final int position = viewHolder.getAdapterPosition();
            Ultility.log("position = " + position);
            switch (view.getId()) {
                case R.id.rl_header_camera:
                    Intent intentCamera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    // Photos go into a "message" folder under external storage, and mkdirs creates
                    // that folder on first use.
                    String path = Environment.getExternalStorageDirectory().toString() + "/" + "message";
                    File file = new File(path);
                    if (!file.exists()) {
                        file.mkdirs();
                    }
                    // The current time in milliseconds keeps each name distinct; a value of 1234
                    // gives Message1234.jpg inside that folder.
                    File photo = new File(path, "Message" + System.currentTimeMillis() + ".jpg");
                    intentCamera.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(photo));
                    // The same file Uri is sent to the camera as its output and kept for
                    // onActivityResult, which reports it on success.
                    pendingCameraUri = Uri.fromFile(photo);
                    startActivityForResult(intentCamera, TAKE_PICTURE);
                    break;
                case R.id.rl_header_gallery:
                    Intent intentGallery = new Intent();
                    intentGallery.setType("image/*");
                    intentGallery.addCategory(Intent.CATEGORY_OPENABLE);
                    // Opens the system document picker filtered to images and openable content,
                    // wrapped in a chooser titled "Select image".
                    intentGallery.setAction("android.intent.action.OPEN_DOCUMENT");
                    startActivityForResult(Intent.createChooser(intentGallery, "Select image"), SELECT_IMAGE);
                    break;
                case R.id.ll_item_gallery_top:
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriTop)), true);
                    }
                    break;
                case R.id.ll_item_gallery_bottom:
                    if (onSelectedListener != null) {
                        onSelectedListener.onSelected(Uri.fromFile(new File(arrUri.get(position).uriBottom)), true);
                    }
                    break;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Ultility.log("result ???");
        Ultility.log("resultCode = " + resultCode);
        // Cancelled or failed results fall through without any callback.
        if (resultCode == Activity.RESULT_OK) {
            Ultility.log("ok ...");
            if (requestCode == TAKE_PICTURE) {
                Ultility.log("take picture");
                if (onSelectedListener != null) {
                    // Reports the Uri saved before the camera was launched; if no capture was
                    // started in this instance or restored from saved state it is null.
                    onSelectedListener.onSelected(pendingCameraUri, true);
                }
            } else if (requestCode == SELECT_IMAGE) {
                Ultility.log("select image");
                if (data != null && onSelectedListener != null) {
                    // The picker returns its choice as the Intent's data Uri, which is passed on
                    // unchanged.
                    onSelectedListener.onSelected(data.getData(), true);
                }
            }
        }
    }

    /**
     * Holds the two images of one strip entry and the two layouts that receive clicks for them.
     */
    class RecycleViewHolder extends RecyclerView.ViewHolder {
        private ImageView imTop;
        private ImageView imBottom;
        private LinearLayout ll_item_gallery_top;
        private LinearLayout ll_item_gallery_bottom;

        RecycleViewHolder(View itemView) {
            super(itemView);
            imTop = itemView.findViewById(R.id.im_item_gallery_top);
            imBottom = itemView.findViewById(R.id.im_item_gallery_bottom);
            ll_item_gallery_top = itemView.findViewById(R.id.ll_item_gallery_top);
            ll_item_gallery_bottom = itemView.findViewById(R.id.ll_item_gallery_bottom);
        }

        ImageView getImTop() {
            return imTop;
        }

        ImageView getImBottom() {
            return imBottom;
        }
    }

    /**
     * Holds the camera and picker buttons of the header row; their ids are the ones onClick
     * matches.
     */
    class RecycleViewHeader extends RecyclerView.ViewHolder {
        RelativeLayout rlCamera;
        RelativeLayout rlGallery;

        RecycleViewHeader(View itemView) {
            super(itemView);
            rlCamera = itemView.findViewById(R.id.rl_header_camera);
            rlGallery = itemView.findViewById(R.id.rl_header_gallery);
        }
    }
}
