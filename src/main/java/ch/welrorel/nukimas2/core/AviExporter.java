/*
 * Converts a QuickTime movie file to one or more AVI files through the QuickTime for Java API.
 * doExport opens the movie, and createPartList splits the track it selects by type into frame
 * ranges sized from the frame dimensions, creating one output file per range. doExport then edits
 * the exporter settings through an atom container and exports each part in turn while a
 * MovieProgress callback reports progress. main opens a QuickTime session around the call.
 */
package ch.welrorel.nukimas2.core;

import ch.welrorel.nukimas2.UnhandledException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import quicktime.QTException;
import quicktime.QTSession;
import quicktime.io.QTFile;
import quicktime.qd.QDRect;
import quicktime.std.StdQTException;
import quicktime.std.comp.ComponentDescription;
import quicktime.std.comp.ComponentIdentifier;
import quicktime.std.movies.Atom;
import quicktime.std.movies.AtomContainer;
import quicktime.std.movies.AtomData;
import quicktime.std.movies.Movie;
import quicktime.std.movies.MovieProgress;
import quicktime.std.movies.TimeInfo;
import quicktime.std.movies.Track;
import quicktime.std.movies.media.DataRef;
import quicktime.std.movies.media.Media;
import quicktime.std.qtcomponents.DataRateSettings;
import quicktime.std.qtcomponents.MovieExporter;
import quicktime.std.qtcomponents.SpatialSettings;
import quicktime.std.qtcomponents.TemporalSettings;
import quicktime.util.EndianOrder;
import quicktime.util.QTUtils;

public class AviExporter {
	private static final Logger _logger = Logger.getLogger(AviExporter.class.getName());

	/**
	 * Set by the first successful lookup and reused afterwards; it is left null when the lookup
	 * fails, so the next call searches again.
	 */
	private static ComponentIdentifier _aviExporterComp;

	/**
	 * AVI Exporter を取得します。
	 */
	private static ComponentIdentifier findAviExporterComponent() throws QTException {
		if (_aviExporterComp != null) {
			return _aviExporterComp;
		}

		// Matches the component by these type and subtype codes and the "appl" manufacturer code,
		// with flags and flag mask of zero.
		ComponentDescription aviExporterDesc = new ComponentDescription(
				1936746868, 1449547552, QTUtils.toOSType("appl"),
				0, 0);

		_aviExporterComp = ComponentIdentifier.find(aviExporterDesc);

		if (_aviExporterComp == null) {
			String message = "no AVI exporter component found.";
			_logger.log(Level.SEVERE, message);
			throw new UnhandledException(message);
		}

		return _aviExporterComp;
	}

	/**
	 * One output file and the span of movie time, in the movie's time scale, that is exported into
	 * it.
	 */
	private static class Part {
		final File file;
		final int startTime, duration;

		private Part(File file, int startTime, int duration) {
			this.file = file;
			this.startTime = startTime;
			this.duration = duration;
		}
	}

	/**
	 * AVI ファイル分割出力情報を表すオブジェクトのリストを作成します。
	 */
	private static List<Part> createPartList(Movie movie, File firstFile) throws QTException {
		Track track = movie.getIndTrackType(1, 1986618469, 5);
		Media media = track.getMedia();

		int totalFrames = media.getSampleCount();
		List<Part> list = new ArrayList<Part>();

		QDRect bounds = movie.getBounds();
		// Frames per file is 0xffffffff divided by width times height times 4 times 111, then
		// multiplied by 100. For 640x480 that is 4294967295 / 136396800 = 31, so 3100 frames; 7000
		// frames then give 6999 / 3100 + 1 = 3 files.
		int framesPerFile = (int)(0xffffffffL
				/ ((long)bounds.getWidth() * bounds.getHeight() * 4 * 111)
				* 100);
		int numFiles = (totalFrames - 1) / framesPerFile + 1;

		String filename = firstFile.getName();
		int lastDot = filename.lastIndexOf('.');

		// For "out.avi" the later parts are named out-2.avi, out-3.avi and so on in the same
		// folder; a name without a dot gets no extension.
		String prefix = (lastDot != -1) ? filename.substring(0, lastDot) : filename;
		String extension = (lastDot != -1) ? filename.substring(lastDot) : "";

		int movieTimeScale = movie.getTimeScale();
		int mediaTimeScale = media.getTimeScale();

		for (int i = 0; i < numFiles; i++) {
			File file;

			if (i == 0) {
				file = firstFile;
			} else {
				file = new File(firstFile.getParentFile(), String.format("%s-%d%s", prefix, i + 1, extension));
			}

			FileOutputStream fos;

			try {
				// Creates or truncates each part file right away, so a file that cannot be written
				// stops the export before the exporter is set up.
				fos = new FileOutputStream(file, false);
				fos.close();
			} catch (IOException e) {
				_logger.log(Level.SEVERE, "ファイルの作成に失敗しました。", e);
				throw new UnhandledException(e);
			}

			// Sample numbers start at 1. With 3100 frames per file, part 2 covers frames 3101 to
			// 6200, and the last part ends at totalFrames.
			int startFrame = i * framesPerFile + 1;
			int endFrame = Math.min((i + 1) * framesPerFile, totalFrames);

			TimeInfo timeInfoStart = media.sampleNumToMediaTime(startFrame);
			TimeInfo timeInfoEnd = media.sampleNumToMediaTime(endFrame);

			// Media times are converted to the movie's time scale. The end includes the last
			// sample's duration so that frame is exported too, and both values are floored to
			// ints.
			double startTime = ((double)timeInfoStart.time * movieTimeScale) / mediaTimeScale;
			double endTime = ((double)timeInfoEnd.time + timeInfoEnd.duration) * movieTimeScale / mediaTimeScale;

			list.add(new Part(file, (int)Math.floor(startTime), (int)Math.floor(endTime - startTime)));
		}

		return list;
	}

	/**
	 * 指定された MOV から AVI を出力します。
	 *
	 * <p>
	 * 進捗状態は progMon に通知されます。
	 * </p>
	 *
	 * @param fromFile 出力元 MOV を指すファイル記述
	 * @param toFile 出力先 AVI を指すファイル記述
	 */
	public static void doExport(File fromFile, File toFile, int depth, ProgressMonitor progMon) {
		doExport(fromFile, toFile, depth, progMon, 1);
	}

	public static void doExport(File fromFile, File toFile, int depth, ProgressMonitor progMon, final int progBias) {
		// A null monitor is replaced by ProgressMonitor.nullMonitor, so the callbacks need no null
		// checks.
		final ProgressMonitor progMon2 = (progMon != null) ? progMon : ProgressMonitor.nullMonitor;
		progMon2.setAbortable(false);

		// When progBias is above 1, the bar first jumps to step progBias - 1 of progBias, followed
		// by a one-second pause.
		if (progBias > 1) {
			progMon2.update("AVIに変換中", progBias - 1, progBias);

			try {
				Thread.sleep(1000);
			} catch (InterruptedException e) {
			}
		}

		class LocalMovieProgress implements MovieProgress {
			int currentPartNumber;
			int totalPartCount;

			@Override
			public int execute(Movie movie, int message, int whatOperation, float percentDone) {
				// 進捗率の更新通知
				if (message == 1) {
					// Scales progress so this export fills the last 1/progBias of the bar. With
					// progBias 2 and 3 parts, maxValue is 6000, and halfway through part 2
					// currentValue is 1500 + 3000 = 4500.
					int maxValue = 1000 * totalPartCount * progBias;
					int currentValue = (int)(1000f * (currentPartNumber - 1 + percentDone)) + maxValue * (progBias - 1) / progBias;

					progMon2.update("AVIに変換中", currentValue, maxValue);
				}

				return 0;
			}
		};

		LocalMovieProgress movieProgress = new LocalMovieProgress();

		Movie movie = null;
		try {
			QTUtils.reclaimMemory();

			DataRef dataRef = new DataRef("file://" + fromFile.getAbsolutePath());
			movie = Movie.fromDataRef(dataRef, 1);

			Track track = movie.getIndTrackType(1, 1986618469, 5);
			Media media = track.getMedia();
			// Sample count over duration gives samples per time unit, and multiplying by the time
			// scale gives samples per second. For example, 300 samples over 6000 units at scale
			// 600 gives 30.
			double fps = (double)media.getSampleCount() / media.getDuration() * media.getTimeScale();

			List<Part> partList = createPartList(movie, toFile);
			movieProgress.totalPartCount = partList.size();

			// Exporter の初期化
			MovieExporter aviExporter = new MovieExporter(findAviExporterComponent());

			// Exporter の設定値を調整
			{
				// The exporter's current settings are read into a container, edited atom by atom,
				// and written back below before any part is exported.
				AtomContainer atomContainer = aviExporter.getExportSettingsFromAtomContainer();

				// vide
				{
					Atom videoAtom = atomContainer
							.findChildByID_Atom(Atom.kParentIsContainer, 1986618469, 1);

					if (videoAtom == null) {
						String message = "no such atom found: " + QTUtils.fromOSType(1986618469);
						_logger.log(Level.SEVERE, message);
						throw new UnhandledException(message);
					}

					Atom sptlAtom = atomContainer.findChildByID_Atom(videoAtom, 1936749676, 1);

					if (sptlAtom == null) {
						String message = "no such atom found: " + QTUtils.fromOSType(1936749676);
						_logger.log(Level.SEVERE, message);
						throw new UnhandledException(message);
					}

					// Spatial settings carry the given bit depth; the values are put in big-endian
					// order before being stored in the atom.
					SpatialSettings spatialSettings = new SpatialSettings(
							EndianOrder.flipNativeToBigEndian32(1918990112), null,
							EndianOrder.flipNativeToBigEndian16((short)depth), EndianOrder.flipNativeToBigEndian32(1024));

					atomContainer.setAtomData(sptlAtom, spatialSettings);

					// vide-tprl
					{
						Atom tprlAtom = atomContainer.findChildByID_Atom(videoAtom, 1953526380, 1);

						if (tprlAtom == null) {
							String message = "no such atom found: " + QTUtils.fromOSType(1953526380);
							_logger.log(Level.SEVERE, message);
							throw new UnhandledException(message);
						}

						// The frame rate computed above is stored as a big-endian fixed-point
						// value.
						TemporalSettings temporalSettings = new TemporalSettings(
								0, QTUtils.Fix2X(EndianOrder.flipNativeToBigEndian32(QTUtils.X2Fix((float)fps))), 0);

						atomContainer.setAtomData(tprlAtom, temporalSettings);
					}
					
					// vide-drat

					{
						Atom dratAtom = atomContainer.findChildByID_Atom(videoAtom, 1685217652, 1);

						// This atom is optional; when present, its data rate is set to 0.
						if (dratAtom != null) {
							DataRateSettings dataRateSettings = new DataRateSettings(
									atomContainer.getAtomData(dratAtom).getBytes());
							dataRateSettings.setDataRate(0);

							atomContainer.setAtomData(dratAtom, dataRateSettings);
						}
					}

					// enso

					{
						Atom ensoAtom = atomContainer.findChildByID_Atom(Atom.kParentIsContainer, QTUtils.toOSType("enso"), 1);

						if (ensoAtom != null) {
							atomContainer.removeAtom(ensoAtom);
						}
					}
				}

				aviExporter.setExportSettingsFromAtomContainer(atomContainer);
			}

			aviExporter.setProgressProc(movieProgress);

			for (Part part : partList) {
				// Incremented before each export, so the progress callback sees part numbers
				// starting at 1.
				movieProgress.currentPartNumber++;

				// Each call exports only the part's time span of the movie into its own file.
				aviExporter.toFile(new QTFile(part.file), movie, null, part.startTime, part.duration);
			}

		} catch (QTException e) {
			// QuickTime failures are logged and rethrown unchecked, so callers never receive a
			// QTException.
			_logger.log(Level.SEVERE, "AVIへの変換に失敗しました。", e);
			throw new UnhandledException(e);
		} finally {
			// The movie is closed also when the export fails.
			try {
				if (movie != null) {
					movie.disposeQTObject();
				}
			} catch (QTException e) {
				_logger.log(Level.SEVERE, e.getMessage(), e);
			}
		}
	}

	private static void dump(AtomContainer atomContainer, Atom parent, int level) throws StdQTException {
		Atom atom = null;

		while ((atom = atomContainer.nextChildAnyType(parent, atom)) != null) {
			int id = atomContainer.getAtomID(atom);
			int type = atomContainer.getAtomType(atom);

			for (int i = 0; i < level; i++) {
				System.out.print("  ");
			}

			System.out.printf("type=%s, id=%d%n", QTUtils.fromOSType(type), id);

			if (atomContainer.nextChildAnyType(atom, null) == null) {
				AtomData atomData = atomContainer.getAtomData(atom);
				byte[] bytes = atomData.getBytes();

				for (int i = 0; i <= level; i++) {
					System.out.print("  ");
				}

				for (int i = 0; i < bytes.length; i++) {
					System.out.printf("%02x ", bytes[i]);
				}

				System.out.println();
			}

			dump(atomContainer, atom, level + 1);
		}
	}

	/**
	 * Command-line entry that converts args[0] to args[1] at a depth of 32, printing each progress
	 * update, inside an open QuickTime session.
	 */
	public static void main(String[] args) throws QTException {
		QTSession.open();

		AviExporter.doExport(new File(args[0]), new File(args[1]), 32, new ProgressMonitor() {
			@Override
			public boolean update(String message, int currentValue, int maxValue) {
				System.out.printf("%s: %d/%d%n", message, currentValue, maxValue);
				return true;
			}

			@Override
			public void setAbortable(boolean abortable) {
			}

			@Override
			public void close() {
			}
		});

		QTSession.close();
	}
}
