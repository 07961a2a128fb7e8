// Stand-in for CameraX's camera provider (androidx.camera.lifecycle; a camera device): binds use
// cases to the stand-in camera, whose preview gets the current frame.
package androidx.camera.lifecycle

import android.content.Context
import androidx.camera.core.Camera
import androidx.camera.core.CameraFrames
import androidx.camera.core.CameraSelector
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class ProcessCameraProvider private constructor() {
    private val bound = ArrayList<UseCase>()

    /** The camera of the last bind, null when nothing is bound. */
    var boundCamera: Camera? = null
        private set

    fun bindToLifecycle(owner: LifecycleOwner, selector: CameraSelector, vararg useCases: UseCase): Camera {
        val camera = Camera(selector.lensFacing)
        boundCamera = camera
        for (useCase in useCases) {
            useCase.camera = camera
            bound.add(useCase)
            (useCase as? Preview)?.surfaceProvider?.onSurfaceRequested(CameraFrames.frame())
        }
        return camera
    }

    fun unbindAll() {
        for (useCase in bound) {
            useCase.camera = null
            (useCase as? Preview)?.surfaceProvider?.onSurfaceRequested(null)
        }
        bound.clear()
        boundCamera = null
    }

    companion object {
        private val INSTANCE = ProcessCameraProvider()

        @JvmStatic
        fun getInstance(context: Context): ListenableFuture<ProcessCameraProvider> = Futures.immediateFuture(INSTANCE)
    }
}
