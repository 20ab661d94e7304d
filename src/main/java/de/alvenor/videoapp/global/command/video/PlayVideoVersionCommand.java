/*
 * Builds the extras bundle for the video player and opens VideoPlaybackActivity with it. The
 * constructor resolves defaults and turns the optional program values into int fields where -1
 * means absent. execute then copies the video ID, version ID, start position and breadcrumb into
 * the bundle. It adds each optional program value only when it is present, and hands the bundle to
 * VideoPlaybackActivity.Companion.navToThis with the stored context.
 */
package de.alvenor.videoapp.global.command.video;

import android.content.Context;
import android.os.Bundle;

import bolts.Task;

import de.alvenor.videoapp.global.command.ACommand;
import de.alvenor.videoapp.global.model.vo.VideoVersionVO;
import de.alvenor.videoapp.global.model.vo.firestore.FirestoreVideoVO;
import de.alvenor.videoapp.programs.vos.UserProgramVO;
import de.alvenor.videoapp.video.VideoPlaybackActivity;

import java.util.ArrayList;

/**
 * Play a particular video version.
 * Opens the VideoPlaybackActivity.
 * Optionally, the previous activity's bread crumb trail can be provided (containing previous
 * activity names).
 */
public class PlayVideoVersionCommand extends ACommand
{
    private FirestoreVideoVO     mVideoVO;
    private VideoVersionVO       mVideoVersionVO;
    private Integer              mPosition;
    private ArrayList<String>    mBreadcrumb;
    private UserProgramVO        mUserProgramVO;
    private Integer              mUserProgramUnitIndex;

    private Context mContext;

    /**
     * -1 marks a value that was not supplied; execute leaves out the matching bundle key while a
     * field still holds it.
     */
    private int     mProgrammeId          = -1;           // Stores the program ID to pass to the Bundle
    private int     mProgrammeUserUnitId  = -1;           // Stores the program user unit ID to pass to the Bundle
    private int     mProgrammeUnitId      = -1;           // Stores the program unit ID to pass to the Bundle

    public PlayVideoVersionCommand( Context           pContext,
                                    FirestoreVideoVO pVideoVO,
                                    VideoVersionVO   pVideoVersionVO,
                                    Integer          pPosition,
                                    ArrayList<String>   pBreadcrumb,
                                    UserProgramVO    pUserProgramVO,
                                    Integer          pUserProgramUnitIndex,
                                    Integer          pProgrammeUnitID,
                                    Integer          pProgrammeUserUnitId)
    {
        mContext              = pContext;
        mVideoVO              = pVideoVO;
        // A null version falls back to the video's default version, so in that case pVideoVO must
        // not be null.
        mVideoVersionVO       = ( pVideoVersionVO == null ? pVideoVO.defaultVersion() : pVideoVersionVO );
        // A missing start position defaults to 0.
        mPosition             = ( pPosition != null ? pPosition : 0 );
        mBreadcrumb           = pBreadcrumb;
        mUserProgramVO        = pUserProgramVO;
        mUserProgramUnitIndex = pUserProgramUnitIndex;

        // The program ID is read from the user program rather than passed as its own argument; a
        // program without an ID leaves mProgrammeId at -1.
        if ( pUserProgramVO != null && pUserProgramVO.getProgramID() != null )
        {
            mProgrammeId = pUserProgramVO.getProgramID();
        }
        if ( pProgrammeUnitID != null)
        {
            mProgrammeUnitId = pProgrammeUnitID;
        }
        if ( pProgrammeUserUnitId != null)
        {
            mProgrammeUserUnitId = pProgrammeUserUnitId;
        }
    }

    @Override
    public Task execute()
    {
        Bundle lVideoBundle = new Bundle();
        // The video ID goes in as a String and the version ID as a long, so the reading side must
        // use getString and getLong for these keys.
        lVideoBundle.putString( "video_id", String.valueOf( mVideoVO.getVideoId() ) );
        lVideoBundle.putLong( "video_version_id", mVideoVersionVO.videoVersionId.intValue() );
        lVideoBundle.putInt( "video_current_position", mPosition );
        // The breadcrumb is put even when null, while the optional values below are only added
        // when present, so their keys are absent rather than null.
        lVideoBundle.putStringArrayList( "video_breadcrumb", mBreadcrumb );
        
        if ( mUserProgramVO != null)
        {
            lVideoBundle.putParcelable( "video_user_program", mUserProgramVO );
        }
        if ( mUserProgramUnitIndex != null )
        {
            lVideoBundle.putInt( "video_user_program_unit_index", mUserProgramUnitIndex );
        }
        if ( mProgrammeId != -1 )
        {
            lVideoBundle.putInt( "video_program_id", mProgrammeId );
        }
        if ( mProgrammeUserUnitId != -1 )
        {
            lVideoBundle.putInt( "video_user_program_unit_id", mProgrammeUserUnitId );
        }
        if ( mProgrammeUnitId != -1 )
        {
            lVideoBundle.putInt( "video_program_unit_id", mProgrammeUnitId );
        }
        // Navigation starts right here, and execute returns null instead of a Task, so callers
        // have nothing to wait on or chain.
        VideoPlaybackActivity.Companion.navToThis(mContext, lVideoBundle);
        return null;
    }
}
