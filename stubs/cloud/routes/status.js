// Stand-in for the Puru cloud (stubs/cloud): the status API the program posts to after deleting a
// study from the DICOM store (setting puru.cloud.status-url, DicomCloudOperationService). Each
// update is checked, recorded as cloudstatus and answered with the recorded entry. Not the real cloud.
'use strict';

const { json } = require('../lib/http');

function mount(app, { recorder }) {
  app.route('POST', '/status/updatecloudstatus', (req, res) => {
    const u = req.json();
    if (!u || typeof u.studyInstanceUID !== 'string' || typeof u.collectionName !== 'string') {
      return json(res, 400, { error: { code: 400, message: 'studyInstanceUID and collectionName are required' } });
    }
    const entry = recorder.record('cloudstatus', { body: u });
    return json(res, 200, entry);
  });
}

module.exports = { mount };
